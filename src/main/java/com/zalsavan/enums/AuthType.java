package com.zalsavan.enums;

/// How a web-service call authenticates.
public enum AuthType { NONE, BEARER, API_KEY }
