package com.zalsavan.enums;

/// How an action runs.
public enum ActionType { LOCAL, LLM, WEB_SERVICE, MCP_TOOL }
