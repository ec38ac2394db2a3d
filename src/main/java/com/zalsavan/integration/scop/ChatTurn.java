/*
 * Bundles what one LLM turn needs: a configuration, the conversation, optional tools, the owners,
 * knowledge bindings, a retrieval context and a request section. Callers fill a Builder, and
 * build() passes it to the private constructor, which validates in a fixed order. Owners are
 * checked first. Bindings and the context are then checked against that checked owner list. The
 * finished turn exposes the owner and binding lists as unmodifiable copies.
 */
package com.zalsavan.integration.scop;

import com.zalsavan.rag.ChatKnowledgeBinding;
import com.zalsavan.rag.ChatRetrievalContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;

/**
 * Everything one LLM-backed turn needs. The owners whose knowledge may
 * apply are declared by the caller who owns them, not inferred from what
 * is passed in.
 */
public final class ChatTurn {

  private final LLMConfiguration config;
  private final JSONArray conversation;
  private final JSONArray tools;
  private final List<Object> owners;
  private final List<ChatKnowledgeBinding> bindings;
  private final ChatRetrievalContext context;
  private final String requestSection;

  private ChatTurn(Builder builder) {
    this.config = builder.config;
    this.conversation = builder.conversation;
    this.tools = builder.tools;
    // Owners must be assigned before the next two lines, because both validators read this field.
    // Reordering would hand them a null list.
    this.owners = builder.checkedOwners();
    this.bindings = builder.checkedBindings(owners);
    this.context = builder.checkedContext(owners);
    this.requestSection = builder.requestSection;
  }

  public static Builder builder(LLMConfiguration config, JSONArray conversation) {
    return new Builder(config, conversation);
  }

  public LLMConfiguration config() {
    return config;
  }

  public JSONArray conversation() {
    return conversation;
  }

  public JSONArray tools() {
    return tools;
  }

  public List<Object> owners() {
    return owners;
  }

  public List<ChatKnowledgeBinding> bindings() {
    return bindings;
  }

  public ChatRetrievalContext context() {
    return context;
  }

  public String requestSection() {
    return requestSection;
  }

  public static final class Builder {

    private final LLMConfiguration config;
    private final JSONArray conversation;
    private JSONArray tools;
    /**
     * Empty defaults let a plain turn with no owners, bindings or context build without error.
     */
    private List<?> owners = List.of();
    private List<ChatKnowledgeBinding> bindings = List.of();
    private ChatRetrievalContext context;
    private String requestSection;

    private Builder(LLMConfiguration config, JSONArray conversation) {
      this.config = Objects.requireNonNull(config, "config");
      this.conversation = Objects.requireNonNull(conversation, "conversation");
    }

    public Builder tools(JSONArray tools) {
      this.tools = tools;
      return this;
    }

    public Builder owners(Object... owners) {
      Objects.requireNonNull(owners, "owners");
      // The array is cloned, so later writes by the caller to its own array do not change the
      // builder. Null elements are kept here and rejected in build().
      this.owners = Arrays.asList(owners.clone());
      return this;
    }

    public Builder owners(List<?> owners) {
      Objects.requireNonNull(owners, "owners");
      // The copy accepts null elements, and those fail later in checkedOwners with their index.
      this.owners = new ArrayList<>(owners);
      return this;
    }

    public Builder bindings(ChatKnowledgeBinding... bindings) {
      Objects.requireNonNull(bindings, "bindings");
      this.bindings = Arrays.asList(bindings.clone());
      return this;
    }

    public Builder bindings(List<ChatKnowledgeBinding> bindings) {
      Objects.requireNonNull(bindings, "bindings");
      this.bindings = new ArrayList<>(bindings);
      return this;
    }

    public Builder context(ChatRetrievalContext context) {
      this.context = context;
      return this;
    }

    public Builder requestSection(String requestSection) {
      this.requestSection = requestSection;
      return this;
    }

    /**
     * Validation happens only here. Failures surface as NullPointerException or
     * IllegalArgumentException from the checked helpers.
     */
    public ChatTurn build() {
      return new ChatTurn(this);
    }

    private List<Object> checkedOwners() {
      // Identity comparison means two distinct owners that are equal() may both be listed. Only
      // the very same instance listed twice is refused.
      Map<Object, Boolean> seen = new IdentityHashMap<>();
      List<Object> checked = new ArrayList<>(owners.size());
      for (int index = 0; index < owners.size(); index++) {
        Object owner =
            Objects.requireNonNull(owners.get(index), "owners[" + index + "]");
        // A call like owners(someSet) resolves to the varargs overload and yields one element that
        // is itself a Set. That element is rejected here rather than treated as an owner.
        if (owner instanceof Collection) {
          throw new IllegalArgumentException(
              "owners["
                  + index
                  + "] is a "
                  + owner.getClass().getSimpleName()
                  + "; pass the owners it holds to ChatTurn.Builder.owners one by one");
        }
        // The same owner instance may be listed only once.
        if (seen.put(owner, Boolean.TRUE) != null) {
          // put returns the previous value, so a non-null result means this instance was already
          // seen.
          throw new IllegalArgumentException(
              "owners lists " + owner.getClass().getName() + " more than once");
        }
        checked.add(owner);
      }
      return List.copyOf(checked);
    }

    private List<ChatKnowledgeBinding> checkedBindings(List<Object> checkedOwners) {
      for (int index = 0; index < bindings.size(); index++) {
        ChatKnowledgeBinding binding =
            Objects.requireNonNull(bindings.get(index), "bindings[" + index + "]");
        // The check sits inside the loop, so an empty binding list with no owners passes. Only an
        // actual binding needs an owner.
        if (checkedOwners.isEmpty()) {
          throw new IllegalArgumentException(
              "bindings["
                  + index
                  + "] has no owner to belong to; list the owner each binding was"
                  + " created for with ChatTurn.Builder.owners");
        }
        // Each binding must be owned by at least one listed owner. With owners [a, b] and a
        // binding made for c, this fails and names the classes of a and b.
        if (checkedOwners.stream().noneMatch(binding::isOwnedBy)) {
          throw new IllegalArgumentException(
              checkedOwners.size() == 1
                  ? "Chat knowledge binding does not belong to the exact"
                      + " conversation owner, a "
                      + checkedOwners.getFirst().getClass().getName()
                  : "Chat knowledge binding does not belong to any of "
                      + checkedOwners.stream()
                          .map(owner -> owner.getClass().getName())
                          .toList());
        }
      }

      return List.copyOf(bindings);
    }

    private ChatRetrievalContext checkedContext(List<Object> checkedOwners) {
      // A null context passes whatever the owners are. A non-null context is allowed only once at
      // least one owner is listed.
      if (context != null && checkedOwners.isEmpty()) {
        throw new IllegalArgumentException(
            "A retrieval context needs owners: only owners have chat knowledge"
                + " to retrieve; list them with ChatTurn.Builder.owners, or"
                + " leave the context out for a plain dispatch");
      }
      return context;
    }
  }
}
