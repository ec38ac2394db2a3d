/*
 * Assembles a Markdown system prompt for a role object by reflecting over its class annotations
 * and the values of its state fields. buildFromAnnotations appends sections in a fixed order: role
 * description, communication style, current state wrapped in the dynamic-state markers, available
 * actions, and negotiation preferences. renderDynamicState renders only the state section for one
 * or more objects, skipping repeated instances, and returns it with owner and field counts. Both
 * paths write each state line from a resolved template when one applies, or else from a fallback
 * format of name, value, description and constraints. valueAsString stringifies values so that
 * arrays show their elements.
 */
package com.zalsavan.integration.scop;

import com.zalsavan.actions.ActionDiscovery;
import com.zalsavan.annotations.Communication;
import com.zalsavan.annotations.Coordination;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.annotations.State;
import com.zalsavan.enums.ActionType;
import com.zalsavan.metadata.ActionMetadata;
import com.zalsavan.metadata.DiscoveredRoleActions;
import com.zalsavan.metadata.ParamSpec;
import com.zalsavan.prompt.PromptTemplateLoader;
import com.zalsavan.prompt.format.PromptFormat;
import com.zalsavan.roles.metadata.RoleSpecExtractor;
import com.zalsavan.roles.metadata.RoleSpecExtractor.StateInfo;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a system prompt from {@link com.zalsavan.annotations} metadata.
 *
 * <p>Sources used:</p>
 * <ul>
 *   <li>{@link com.zalsavan.annotations.RoleSpec} / {@link com.zalsavan.annotations.Communication}
 *       for role description and communication style</li>
 *   <li>{@link com.zalsavan.annotations.State} (via {@code @State} fields) for current state</li>
 *   <li>{@link ActionDiscovery} / {@link ActionMetadata} / {@link ParamSpec} for actions</li>
 *   <li>{@link com.zalsavan.annotations.Coordination} for negotiation preferences</li>
 * </ul>
 */
public final class SystemPromptBuilder {

    private static final Logger logger = LoggerFactory.getLogger(SystemPromptBuilder.class);
    /**
     * These markers bracket the Current State section in buildFromAnnotations output;
     * escapeDynamicMarkers keeps the section body itself from ever containing either literal
     * marker.
     */
    static final String DYNAMIC_STATE_START = "<!-- zalsavan:dynamic-state:v1:start -->";
    static final String DYNAMIC_STATE_END = "<!-- zalsavan:dynamic-state:v1:end -->";

    /**
     * Only static members; no instances are made.
     */
    private SystemPromptBuilder() {
    }

    /**
     * Build a system prompt from annotations on the given object.
     *
     * @param target the object whose annotations to read
     * @return the generated system prompt
     */
    public static String buildFromAnnotations(Object target) {
        // target must be non-null, since getClass throws NullPointerException on null.
        Class<?> clazz = target.getClass();
        StringBuilder prompt = new StringBuilder();

        // 1. Role description from @RoleSpec
        RoleSpec roleSpec = clazz.getAnnotation(RoleSpec.class);

        if (roleSpec != null) {
            prompt.append("# Role: ").append(clazz.getSimpleName()).append("\n\n");
            prompt.append("## Description\n");
            prompt.append(roleSpec.description()).append("\n\n");

            // Communication style nested under @RoleSpec, unless a class-level @Communication stands
            // instead of its default
            Communication communication = roleSpec.communication();
            // The nested style is written when it differs from the defaults, or when no
            // class-level @Communication exists to replace it. With default nested style and a
            // class-level annotation present, it is skipped here and the block below writes the
            // class-level one, so at most one Communication Style section appears.
            if (!isDefaultCommunication(communication) || clazz.getAnnotation(Communication.class) == null) {
                appendCommunicationStyle(prompt, communication);
            }
        }

        // If there is no @RoleSpec, or it has the default communication,
        // fall back to class-level @Communication
        if (roleSpec == null || isDefaultCommunication(roleSpec.communication())) {
            // When @RoleSpec is absent, the class-level annotation is the only source; when the
            // nested style is non-default, this block is not entered, so a class-level annotation
            // is then ignored.
            Communication classComm = clazz.getAnnotation(Communication.class);
            if (classComm != null) {
                appendCommunicationStyle(prompt, classComm);
            }
        }

        // 2. Current state from @State annotated fields
        Map<String, String> templates = PromptTemplateLoader.loadTemplates(clazz);
        // State lines are collected separately so the heading and markers can be left out entirely
        // when no field renders.
        StringBuilder stateSection = new StringBuilder();
        // getDeclaredFields covers only fields declared on the runtime class itself, in an order
        // the JVM does not specify; unlike renderDynamicState, nothing here sorts them.
        for (Field field : clazz.getDeclaredFields()) {
            State stateAnn = field.getAnnotation(State.class);
            if (stateAnn != null) {
                try {
                    // setAccessible lets private fields be read; under module rules it can throw
                    // InaccessibleObjectException, a RuntimeException caught below.
                    field.setAccessible(true);
                    Object value = field.get(target);
                    String valueStr = valueAsString(value);
                    // A null result from resolve selects the built-in fallback line below.
                    String resolved = PromptTemplateLoader.resolve(templates, stateAnn.template(),
                            field.getName(), valueStr, stateAnn.description());
                    if (resolved != null) {
                        stateSection.append("- ").append(resolved).append("\n");
                    } else {
                        // Example: field count = 3, description "items left", invariants {"count
                        // >= 0"} gives "- **count**: `3` — items left [constraints: count >= 0]".
                        stateSection.append("- **").append(field.getName()).append("**: `")
                                .append(valueStr).append("`");
                        if (!stateAnn.description().isEmpty()) {
                            stateSection.append(" — ").append(stateAnn.description());
                        }
                        if (stateAnn.invariants().length > 0) {
                            stateSection.append(" [constraints: ")
                                    .append(String.join(", ", stateAnn.invariants())).append("]");
                        }
                        stateSection.append("\n");
                    }
                } catch (IllegalAccessException | RuntimeException failure) {
                    // A failing field is logged and skipped, so the remaining fields still render.
                    logger.warn("Cannot render state field {} on {}",
                            field.getName(), clazz.getName());
                }
            }
        }

        if (!stateSection.isEmpty()) {
            // Only the collected state text is escaped, because field values could contain a
            // literal marker and end the section early; the markers and heading added here are not
            // escaped.
            prompt.append(DYNAMIC_STATE_START).append("\n")
                .append("## Current State\n\n")
                .append(escapeDynamicMarkers(stateSection.toString()))
                .append(DYNAMIC_STATE_END).append("\n\n");
        }

        // 3. Available actions from ActionDiscovery
        DiscoveredRoleActions discovered = ActionDiscovery.discoverActions(clazz);
        // The Available Actions section is added only when at least one action was discovered.
        List<ActionMetadata> actions = discovered.getActions();
        if (!actions.isEmpty()) {
            appendActionsSection(prompt, actions);
        }

        // 4. Negotiation preferences from @Coordination
        Coordination coord = clazz.getAnnotation(Coordination.class);
        if (coord != null) {
            Coordination.Negotiation neg = coord.negotiation();
            // A NONE protocol suppresses the whole negotiation section, including every other
            // setting.
            if (neg.type() != Coordination.NegotiationType.NONE) {
                prompt.append("## Negotiation Preferences\n");
                prompt.append("- **Protocol**: ").append(neg.type()).append("\n");
                prompt.append("- **Max Rounds**: ").append(neg.maxRounds()).append("\n");
                prompt.append("- **Timeout**: ").append(neg.timeout()).append("\n");
                prompt.append("- **Reservation Value**: ").append(neg.reservationValue()).append("\n");
                prompt.append("- **Concession Strategy**: ").append(neg.concessionStrategy()).append("\n");
                // A negative initial offer means none is shown; for example -1.0 is omitted, while
                // 0.0 is printed.
                if (neg.initialOffer() >= 0.0) {
                    prompt.append("- **Initial Offer**: ").append(neg.initialOffer()).append("\n");
                }
                prompt.append("\n");
            }
        }

        return prompt.toString();
    }

    /**
     * Render the current state of the given objects' state fields, one subsection per
     * distinct object when more than one object has renderable state.
     */
    static DynamicStateSnapshot renderDynamicState(Object... targets) {
        // A null or empty argument list yields the empty snapshot: blank text and zero counts.
        if (targets == null || targets.length == 0) {
            return DynamicStateSnapshot.empty();
        }
        // Identity comparison means an instance passed twice renders once, whatever its equals
        // says; null entries are skipped.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<OwnerState> owners = new ArrayList<>();
        for (Object target : targets) {
            if (target == null || !seen.add(target)) {
                continue;
            }
            // The extracted list is copied because it is sorted in place; sorting by state name,
            // then declaring class, then field name makes line order stable across calls.
            List<StateInfo> states = new ArrayList<>(RoleSpecExtractor.extractStateFromFields(target.getClass()));
            states.sort(Comparator.comparing(StateInfo::name)
                    .thenComparing(info -> info.field().getDeclaringClass().getName())
                    .thenComparing(info -> info.field().getName()));
            if (!states.isEmpty()) {
                // Objects with no state fields are dropped here, before any value is read.
                owners.add(new OwnerState(target, List.copyOf(states)));
            }
        }
        if (owners.isEmpty()) {
            return DynamicStateSnapshot.empty();
        }

        List<RenderedOwner> renderedOwners = new ArrayList<>();
        int fieldCount = 0;
        for (OwnerState owner : owners) {
            StringBuilder ownerSection = new StringBuilder();
            // An owner whose fields all failed to read or render is dropped, and fieldCount counts
            // only lines that were actually written.
            int renderedFields = appendOwnerState(ownerSection, owner);
            if (renderedFields == 0) {
                continue;
            }
            renderedOwners.add(new RenderedOwner(owner.target(), ownerSection.toString()));
            fieldCount += renderedFields;
        }
        if (renderedOwners.isEmpty()) {
            return DynamicStateSnapshot.empty();
        }

        StringBuilder section = new StringBuilder("## Current State\n\n");
        // Per-object headings appear only when more than one object produced output; for example
        // two objects of classes A and B get "### A" and "### B", while a single object gets no
        // subheading.
        boolean multipleOwners = renderedOwners.size() > 1;
        for (RenderedOwner owner : renderedOwners) {
            if (multipleOwners) {
                section.append("### ").append(owner.target().getClass().getSimpleName()).append("\n\n");
            }
            section.append(owner.section());
            if (multipleOwners) {
                section.append("\n");
            }
        }
        // stripTrailing removes the final newlines; ownerCount counts objects that rendered, not
        // the objects passed in.
        return new DynamicStateSnapshot(section.toString().stripTrailing(), renderedOwners.size(), fieldCount);
    }

    /**
     * Templates are loaded once per object and shared by all its fields; returns how many lines
     * were written.
     */
    private static int appendOwnerState(StringBuilder section, OwnerState owner) {
        Map<String, String> templates = PromptTemplateLoader.loadTemplates(owner.target().getClass());
        int renderedFields = 0;
        for (StateInfo state : owner.states()) {
            Object value;
            // Reading and rendering are guarded separately so a read failure and a render failure
            // log different messages, and either one only skips that field.
            try {
                Field field = state.field();
                field.setAccessible(true);
                value = field.get(owner.target());
            } catch (IllegalAccessException | RuntimeException failure) {
                logger.warn("Cannot access state field {} on {}",
                        state.name(), owner.target().getClass().getName());
                continue;
            }

            try {
                appendStateLine(section, templates, state, value);
                // Incremented only after appendStateLine returns, so a field that threw is not
                // counted.
                renderedFields++;
            } catch (RuntimeException failure) {
                logger.warn("Cannot render state field {} on {}",
                        state.name(), owner.target().getClass().getName());
            }
        }
        return renderedFields;
    }

    /**
     * Writes the same line format as the state loop in buildFromAnnotations: a template result
     * when resolve returns non-null, or else the bold name, backticked value, optional description
     * and optional constraint list.
     */
    private static void appendStateLine(StringBuilder section, Map<String, String> templates,
                                        StateInfo state, Object value) {
        String valueText = valueAsString(value);
        String resolved = PromptTemplateLoader.resolve(templates, state.template(),
                state.name(), valueText, state.description());
        if (resolved != null) {
            section.append("- ").append(resolved).append("\n");
            return;
        }
        section.append("- **").append(state.name()).append("**: `").append(valueText).append("`");
        if (!state.description().isEmpty()) {
            section.append(" — ").append(state.description());
        }
        if (state.invariants().length > 0) {
            section.append(" [constraints: ").append(String.join(", ", state.invariants())).append("]");
        }
        section.append("\n");
    }

    /**
     * null becomes "null" and non-arrays use toString. Arrays, including primitive ones, are read
     * through java.lang.reflect.Array, so int[]{1, 2} becomes "[1, 2]"; each element passes
     * through String.valueOf, so a nested array is not expanded.
     */
    private static String valueAsString(Object value) {
        if (value == null) {
            return "null";
        }
        Class<?> type = value.getClass();
        if (!type.isArray()) {
            return value.toString();
        }
        int length = Array.getLength(value);
        List<String> elements = new ArrayList<>(length);
        for (int index = 0; index < length; index++) {
            elements.add(String.valueOf(Array.get(value, index)));
        }
        return elements.toString();
    }

    /**
     * Replaces each literal marker with an entity-encoded form, with angle brackets as &lt;/&gt;
     * and colons as &#58;, so the text reads alike but no longer matches either marker string.
     */
    static String escapeDynamicMarkers(String section) {
        return section
                .replace(DYNAMIC_STATE_START, "&lt;!-- zalsavan&#58;dynamic-state&#58;v1&#58;start --&gt;")
                .replace(DYNAMIC_STATE_END, "&lt;!-- zalsavan&#58;dynamic-state&#58;v1&#58;end --&gt;");
    }

    /**
     * Result of renderDynamicState: the section text, the number of objects that rendered, and the
     * total number of state lines.
     */
    record DynamicStateSnapshot(String section, int ownerCount, int fieldCount) {
        private static DynamicStateSnapshot empty() {
            return new DynamicStateSnapshot("", 0, 0);
        }
    }

    /**
     * Pairs an object with its sorted state fields before any values are read.
     */
    private record OwnerState(Object target, List<StateInfo> states) {
    }

    /**
     * Pairs an object with its rendered state text, so the multi-object pass can print each
     * object's class name.
     */
    private record RenderedOwner(Object target, String section) {
    }

    /**
     * Append the Available Actions section using {@link ActionMetadata}.
     */
    static void appendActionsSection(StringBuilder prompt, List<ActionMetadata> actions) {
        // The restriction notice is added once for the whole section if any single action is
        // LLM-based.
        boolean hasLLMRoleActions = actions.stream()
                .anyMatch(a -> a.getType() == ActionType.LLM);

        prompt.append("## Available Actions\n\n");

        if (hasLLMRoleActions) {
            prompt.append("IMPORTANT: You can ONLY perform the actions listed below. ");
            prompt.append("If the user asks for something not covered by these actions, ");
            prompt.append("politely decline and explain what you CAN do instead.\n\n");
        }

        prompt.append("You have access to the following actions:\n\n");
        for (ActionMetadata action : actions) {
            // Example: action lookup with params q: String and optional limit: int returning
            // String gives "- lookup(q: String, limit: int (optional)): String".
            prompt.append("- ").append(action.getName()).append("(");

            // Parameters from ParamSpec
            List<ParamSpec> params = action.getParameters();
            for (int i = 0; i < params.size(); i++) {
                if (i > 0) {
                    prompt.append(", ");
                }
                ParamSpec param = params.get(i);
                prompt.append(param.getName()).append(": ").append(param.getSimpleTypeName());
                if (param.isOptional()) {
                    prompt.append(" (optional)");
                }
            }
            prompt.append("): ").append(action.getSimpleReturnTypeName());

            // Description, if any
            if (action.hasDescription()) {
                prompt.append("\n  ").append(action.getDescription());
            }

            // Action type
            switch (action.getType()) {
                case LLM -> prompt.append("\n  [LLM-based action]");
                case WEB_SERVICE -> prompt.append("\n  [Web Service: ").append(action.getEndpoint()).append("]");
                case LOCAL -> prompt.append("\n  [Direct code execution]");
                case MCP_TOOL -> prompt.append("\n  [MCP tool]");
                // Any other action type gets no bracketed tag.
                default -> { }
            }

            // Constraints and examples rendered via PromptFormat
            PromptFormat.renderConstraints(prompt, action.getMustAlways(),
                    action.getMustNever(), "  ");
            PromptFormat.renderExamples(prompt, action.getExamples(), "  ");

            // A blank line separates each action entry from the next.
            prompt.append("\n\n");
        }
    }

    /**
     * Append communication style from {@link Communication} annotation.
     */
    static void appendCommunicationStyle(StringBuilder prompt, Communication communication) {
        // The heading is always written, even when every setting below is at its default.
        prompt.append("## Communication Style\n");

        Communication.Tone tone = communication.style().tone();
        // Tone, formality and verbosity lines are written only when they differ from their neutral
        // or normal defaults.
        if (tone != Communication.Tone.NEUTRAL) {
            prompt.append("- **Tone**: ").append(formatEnum(tone.name())).append("\n");
        }

        Communication.Formality formality = communication.style().formality();
        if (formality != Communication.Formality.NEUTRAL) {
            prompt.append("- **Formality**: ").append(formatEnum(formality.name())).append("\n");
        }

        Communication.Verbosity verbosity = communication.style().verbosity();
        if (verbosity != Communication.Verbosity.NORMAL) {
            prompt.append("- **Verbosity**: ").append(formatEnum(verbosity.name())).append("\n");
        }

        String persona = communication.style().persona();
        if (persona != null && !persona.isBlank()) {
            prompt.append("- **Persona**: ").append(persona).append("\n");
        }

        // Language rules
        String[] languages = communication.languages();
        if (languages != null && languages.length > 0) {
            prompt.append("- **Allowed Languages**: ").append(String.join(", ", languages)).append("\n");
            // One language gives a strict respond-only-in rule; several give a mirror-the-user
            // rule with the first as fallback. Example: {"en","fr"} gives "Allowed Languages: en,
            // fr" and a default of EN.
            if (languages.length == 1) {
                // Strict single-language enforcement
                prompt.append("- **CRITICAL LANGUAGE RULE**: You MUST ALWAYS respond in **")
                    .append(languages[0].toUpperCase(Locale.ROOT)).append("** only. ");
                prompt.append("Even if the user writes in a different language, you MUST respond in ")
                    .append(languages[0].toUpperCase(Locale.ROOT)).append(". ");
                prompt.append("NEVER respond in any other language. This is a strict requirement.\n");
            } else {
                prompt.append("- **LANGUAGE RULE**: Respond in the same language the user writes in, ");
                prompt.append("as long as it is one of the allowed languages. ");
                prompt.append("Default to **").append(languages[0].toUpperCase(Locale.ROOT))
                    .append("** if the user's language is not in the allowed list.\n");
            }
        }

        Communication.ResponseFormat format = communication.responseFormat();
        if (format != Communication.ResponseFormat.TEXT) {
            prompt.append("- **Response Format**: ").append(format.name()).append("\n");
        }

        // Zero or a negative value leaves out the length limit.
        int maxLength = communication.maxResponseLength();
        if (maxLength > 0) {
            prompt.append("- **Max Response Length**: ").append(maxLength)
                    .append(" characters\n");
        }

        prompt.append("\n");
    }

    /**
     * Only tone, formality, verbosity and languages are compared; an annotation differing only in
     * persona, response format or maximum length still counts as default. The languages array must
     * be non-null; the [0] access is reached only after its length is checked to be 1.
     */
    static boolean isDefaultCommunication(Communication communication) {
        return communication.style().tone() == Communication.Tone.NEUTRAL
                && communication.style().formality() == Communication.Formality.NEUTRAL
                && communication.style().verbosity() == Communication.Verbosity.NORMAL
                && communication.languages().length == 1
                && "en".equals(communication.languages()[0]);
    }

    /**
     * Format an enum name for display: {@code TECHNICAL_EXPERT} &rarr; {@code "Technical Expert"}.
     */
    static String formatEnum(String enumName) {
        // Lower-cases the name and splits it on underscores. A leading or doubled underscore
        // yields an empty word, on which charAt(0) throws StringIndexOutOfBoundsException.
        String[] words = enumName.toLowerCase(Locale.ROOT).split("_");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            // A space goes before every word except the first.
            if (!result.isEmpty()) {
                result.append(" ");
            }
            // Example: "TECHNICAL_EXPERT" gives "technical" and "expert", which are capitalised
            // and joined into "Technical Expert".
            result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return result.toString();
    }
}
