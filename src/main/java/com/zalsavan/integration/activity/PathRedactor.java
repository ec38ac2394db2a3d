package com.zalsavan.integration.activity;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces absolute folder paths in text with the replacements registered for them.
 *
 * <p>Each registered folder maps to a replacement string that stands in for every textual
 * form of that folder found in the text.
 */
public final class PathRedactor implements UnaryOperator<String> {

    private final List<Pattern> patterns;
    private final List<String> replacements;

    /**
     * @param replacements folder paths (keys) and their display replacements (values);
     *     {@code null} keys are skipped
     */
    public PathRedactor(Map<Path, String> replacements) {
        Objects.requireNonNull(replacements, "replacements");
        // Several folders can derive the same textual form; the lexically smallest
        // replacement wins so the merge does not depend on map iteration order.
        Map<String, String> byForm = new LinkedHashMap<>();
        replacements.forEach((folder, replacement) -> {
            if (folder == null) {
                return;
            }
            // A null folder is skipped, but a null replacement fails construction with the folder
            // named.
            Objects.requireNonNull(replacement, () -> "replacement for " + folder);
            for (String form : forms(folder)) {
                byForm.merge(form, replacement,
                        (a, b) -> a.compareTo(b) <= 0 ? a : b);
            }
        });
        // Longest folder first so a nested path outranks its enclosing folder.
        List<String> ordered = byForm.keySet().stream()
                .sorted(Comparator.comparingInt(String::length).reversed()
                        .thenComparing(Comparator.naturalOrder()))
                .toList();
        this.patterns = ordered.stream()
                .map(form -> Pattern.compile(
                        // Lookbehind: not extended by a preceding name-ish character, so a
                        // longer path that merely ends with the folder's text is left alone.
                        "(?<![\\w.-])" + Pattern.quote(form)
                                // Lookahead: a folder path itself is not extended by a file
                                // name (cwd captured at /tmp/walk1 must not corrupt the tail
                                // of a later directory /tmp/walk1-old). A dot counts as
                                // extension only before a name character, so sentence
                                // punctuation after a path still matches.
                                + "(?![\\w-]|\\.[\\w.-])",
                        Pattern.UNICODE_CHARACTER_CLASS))
                .toList();
        // Built from the same ordered list, so replacements.get(i) belongs to patterns.get(i).
        this.replacements = ordered.stream().map(byForm::get).toList();
    }

    @Override
    public String apply(String text) {
        // Null and empty text come back unchanged.
        if (text == null || text.isEmpty()) {
            return text;
        }
        String result = text;
        // Each pass rewrites the previous pass's output, longest form first, so a nested folder is
        // replaced before its shorter parent can match inside it. Index i pairs each pattern with
        // its replacement.
        for (int i = 0; i < patterns.size(); i++) {
            // Quoting makes "$" and "\" in a replacement literal rather than group references.
            result = patterns.get(i).matcher(result)
                    .replaceAll(Matcher.quoteReplacement(replacements.get(i)));
        }
        return result;
    }

    /** Folder as it commonly appears in output: as given, absolute, and real (symlinks resolved). */
    private static Set<String> forms(Path folder) {
        Set<String> forms = new LinkedHashSet<>();
        forms.add(folder.toString());
        // Normalizing drops "." and ".." segments, and a relative folder resolves against the
        // working directory.
        Path absolute = folder.toAbsolutePath().normalize();
        forms.add(absolute.toString());
        try {
            // toRealPath needs the folder to exist, so a missing folder contributes only its
            // textual forms.
            forms.add(absolute.toRealPath().toString());
        } catch (IOException | SecurityException ignored) {
            // Unresolvable; the textual forms still redact.
        }
        // Relative forms and the bare file system root are dropped; matching a bare
        // separator would rewrite every slash in the output.
        forms.removeIf(form -> !isHideable(form));
        return forms;
    }

    /** True when the form is specific enough to redact without damaging neighboring text. */
    private static boolean isHideable(String form) {
        Path path = Path.of(form);
        // A root such as "/" is absolute but has zero name elements, so it is excluded here.
        return path.isAbsolute() && path.getNameCount() > 0;
    }
}
