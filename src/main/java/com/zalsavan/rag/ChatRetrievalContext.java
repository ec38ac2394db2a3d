package com.zalsavan.rag;

import java.nio.file.Path;
import java.util.Map;

/// What a retrieval runtime needs to serve one chat request: the path of each source, by name.
public record ChatRetrievalContext(Map<String, Path> sourcePaths) {

  public ChatRetrievalContext {
    sourcePaths = Map.copyOf(sourcePaths);
  }
}
