package com.zalsavan.prompt;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/// Loads a class's prompt templates from the resource `<SimpleName>.prompts.properties` beside
/// the class, and fills them in. A template names `${name}`, `${value}` and `${description}`.
public final class PromptTemplateLoader {

  private PromptTemplateLoader() {}

  /// The class's templates by name; empty when it has no template resource.
  public static Map<String, String> loadTemplates(Class<?> type) {
    try (InputStream in = type.getResourceAsStream(type.getSimpleName() + ".prompts.properties")) {
      if (in == null) return Map.of();
      Properties templates = new Properties();
      templates.load(new InputStreamReader(in, StandardCharsets.UTF_8));
      Map<String, String> byName = new TreeMap<>();
      templates.stringPropertyNames().forEach(name -> byName.put(name, templates.getProperty(name)));
      return Map.copyOf(byName);
    } catch (IOException unreadable) {
      throw new IllegalStateException(
          "Cannot read the prompt templates of " + type.getName(), unreadable);
    }
  }

  /// The named template filled with the field's name, value and description, or null when the
  /// template name is blank or not among the templates.
  public static String resolve(Map<String, String> templates, String templateName,
      String fieldName, String valueText, String description) {
    if (templateName == null || templateName.isBlank()) return null;
    String template = templates.get(templateName);
    if (template == null) return null;
    return template
        .replace("${name}", fieldName)
        .replace("${value}", valueText)
        .replace("${description}", description == null ? "" : description);
  }
}
