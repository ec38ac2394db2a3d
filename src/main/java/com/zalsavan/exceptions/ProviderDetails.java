package com.zalsavan.exceptions;

import java.util.Map;

/// What a provider told about a failed call: its HTTP status, the headers worth keeping and the
/// raw body. Status is null and the rest empty when no reply came.
public record ProviderDetails(
    String provider, Integer httpStatus, Map<String, String> relevantHeaders, String rawBody) {

  public ProviderDetails {
    relevantHeaders = relevantHeaders == null ? Map.of() : Map.copyOf(relevantHeaders);
  }

  /// Details that name only the provider.
  public static ProviderDetails of(String provider) {
    return new ProviderDetails(provider, null, Map.of(), null);
  }

  public static Builder builder(String provider) {
    return new Builder(provider);
  }

  /// Collects the details of one reply.
  public static final class Builder {
    private final String provider;
    private Integer httpStatus;
    private Map<String, String> relevantHeaders = Map.of();
    private String rawBody;

    private Builder(String provider) {
      this.provider = provider;
    }

    public Builder httpStatus(int httpStatus) {
      this.httpStatus = httpStatus;
      return this;
    }

    public Builder relevantHeaders(Map<String, String> relevantHeaders) {
      this.relevantHeaders = relevantHeaders;
      return this;
    }

    public Builder rawBody(String rawBody) {
      this.rawBody = rawBody;
      return this;
    }

    public ProviderDetails build() {
      return new ProviderDetails(provider, httpStatus, relevantHeaders, rawBody);
    }
  }
}
