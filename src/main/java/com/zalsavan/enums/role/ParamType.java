package com.zalsavan.enums.role;

/// Where a web-service action puts its parameters.
public enum ParamType { QUERY, BODY, PATH }
