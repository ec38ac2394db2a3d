package com.zalsavan.enums;

/// The HTTP methods a web-service action can use.
public enum HttpMethod { GET, POST, PUT, DELETE }
