package com.zalsavan.rag;

import com.zalsavan.annotations.Knowledge;

/// How many tokens one source gave a turn, and how it gave them.
public record KnowledgeUsage(String source, Knowledge.Use mode, int tokens) {}
