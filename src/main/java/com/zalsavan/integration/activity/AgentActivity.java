package com.zalsavan.integration.activity;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

/// A bounded, redacted record of one agent's own observable activity.
///
/// Everything recorded passes through the redactor and is cut to the caps given at construction;
/// the oldest entries are evicted once the entry or character cap is exceeded.
public final class AgentActivity<P> {

  /// What an entry records: a message sent, a message received, an action, or a note.
  public enum Kind { SENT, RECEIVED, ACTION, NOTE }

  /// One recorded, redacted, bounded fact.
  ///
  /// `type` is the message type or action name, or null; `text` is the message, the action's
  /// outcome or the note, never null.
  /// `peers` are the receivers or the sender, empty when there are none.
  /// `truncated` marks text that was cut before or while recording.
  public record Entry<P>(
      Kind kind, double tick, List<P> peers, String type, boolean failed, String text, boolean truncated) {
    public Entry {
      Objects.requireNonNull(kind, "kind");
      // A null peer list becomes empty. List.copyOf throws on a null peer and detaches the entry
      // from the caller's list, so later changes to that list do not reach recorded history.
      peers = peers == null ? List.of() : List.copyOf(peers);
      text = Objects.toString(text, "");
    }
  }

  private final int maxEntries;
  private final int maxChars;
  private final int maxEntryChars;
  private final UnaryOperator<String> redactor;
  private final ArrayDeque<Entry<P>> entries = new ArrayDeque<>();
  private int chars;

  public AgentActivity(
      int maxEntries, int maxChars, int maxEntryChars, UnaryOperator<String> redactor) {
    if (maxEntries < 1 || maxChars < 1 || maxEntryChars < 1) {
      throw new IllegalArgumentException(
          "every cap must be at least 1, but maxEntries is "
              + maxEntries
              + ", maxChars "
              + maxChars
              + " and maxEntryChars "
              + maxEntryChars);
    }
    // Together with the per-entry cut in append, this keeps any one entry within maxChars. The
    // newest entry, which is never evicted, therefore stays within the character cap as well.
    if (maxEntryChars > maxChars) {
      throw new IllegalArgumentException(
          "maxEntryChars "
              + maxEntryChars
              + " must not exceed maxChars "
              + maxChars);
    }
    this.maxEntries = maxEntries;
    this.maxChars = maxChars;
    this.maxEntryChars = maxEntryChars;
    this.redactor = Objects.requireNonNull(redactor, "redactor");
  }

  /// Records a message this agent sent. `tick` places it among the agent's other activity.
  public void sent(
      double tick, List<? extends P> receivers, String type, String text, boolean textTruncated) {
    append(Kind.SENT, tick, receivers == null ? List.of() : List.copyOf(receivers), type, false, text, textTruncated);
  }

  /// Records a message this agent received, attributed to its sender when known.
  public void received(double tick, P sender, String type, String text, boolean textTruncated) {
    append(
        Kind.RECEIVED, tick, sender == null ? List.of() : List.of(sender), type, false, text, textTruncated);
  }

  /// Records an action and its outcome, failures included.
  public void acted(double tick, String action, boolean failed, String outcome) {
    append(Kind.ACTION, tick, List.of(), action, failed, outcome, false);
  }

  /// Records a note.
  public void noted(double tick, String note) {
    append(Kind.NOTE, tick, List.of(), null, false, note, false);
  }

  /// A snapshot of the entries in the order they happened.
  public synchronized List<Entry<P>> read() {
    return List.copyOf(entries);
  }

  private void append(
      Kind kind, double tick, List<P> peers, String type, boolean failed, String text, boolean cut) {
    // Type and text are redacted, flattened to one line and cut so that together they fit
    // maxEntryChars.
    String keptType = type == null ? null : redactor.apply(type);
    // The type is cut first and may use the whole per-entry budget, leaving no room for text.
    keptType = keptType == null ? null : cut(ActivityBlock.oneLine(keptType), maxEntryChars);
    // With maxEntryChars 100 and a 30-char type, room is 70, and text longer than 70 chars is cut
    // and marked truncated.
    int room = maxEntryChars - (keptType == null ? 0 : keptType.length());
    // Redaction sees the text before flattening. Length is measured after flattening, since "\r\n"
    // collapses to a single space.
    String redacted = ActivityBlock.oneLine(Objects.toString(redactor.apply(Objects.toString(text, "")), ""));
    boolean truncated = cut || redacted.length() > room;
    String kept = cut(redacted, room);
    Entry<P> entry = new Entry<>(kind, tick, peers, keptType, failed, kept, truncated);
    // Redaction and cutting run outside the lock. Only the deque and the char counter change under
    // it, matching read().
    synchronized (this) {
      entries.addLast(entry);
      chars += size(entry);
      // The newest entry is always kept: evicting it would report an empty history for an
      // agent that just acted.
      while (entries.size() > 1 && (entries.size() > maxEntries || chars > maxChars)) {
        // chars must always equal the sum of size() over the kept entries, so every eviction
        // subtracts what was added.
        chars -= size(entries.removeFirst());
      }
    }
  }

  private static String cut(String text, int max) {
    if (text.length() <= max) return text;
    // Never split a surrogate pair: a lone high surrogate is not valid text.
    int end = max;
    // With max 5 and a high surrogate at index 4, only 4 chars are kept. The end > 0 check covers
    // max 0.
    if (end > 0 && Character.isHighSurrogate(text.charAt(end - 1))) end--;
    return text.substring(0, end);
  }

  private static int size(Entry<?> entry) {
    // Counts UTF-16 chars of type and text only. Rendered prefixes, names and separators are not
    // counted against maxChars.
    return entry.text().length() + (entry.type() == null ? 0 : entry.type().length());
  }
}
