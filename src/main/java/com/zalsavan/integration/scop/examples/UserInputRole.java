/*
 * Declares a role whose three local actions do trivial string work while guardrail annotations
 * state the input and output rules around them. A class-level input guardrail sets a 16384 length
 * ceiling and three block patterns. formatJson and adminCommand add their own input guardrails
 * with tighter limits and different failure actions, and every action carries an output guardrail.
 * summarize keeps at most 64 input characters, so its reply is at most 11 plus 64 plus 1, that is
 * 76 characters, against its 2000-character limit.
 */
package com.zalsavan.integration.scop.examples;

import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.InputGuardrail;
import com.zalsavan.annotations.OutputGuardrail;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.enums.ActionType;
import com.zalsavan.models.role.RoleIdentity;
import com.zalsavan.roles.Role;

/**
 * A role that exercises {@link InputGuardrail} and {@link OutputGuardrail}
 * on its actions. It shows several failure modes:
 *
 * <ul>
 *   <li><b>Input REJECT</b> — block prompt-injection patterns.</li>
 *   <li><b>Input SANITIZE</b> — handle inputs that do not look like JSON.</li>
 *   <li><b>Input REVIEW</b> — route non-conforming admin commands to
 *       human review.</li>
 *   <li><b>Output TRUNCATE</b> — cut over-budget responses.</li>
 *   <li><b>Output FALLBACK</b> — if an over-budget response is emitted,
 *       swap in a canonical fallback message.</li>
 * </ul>
 *
 * @see com.zalsavan.annotations.InputGuardrail
 * @see com.zalsavan.annotations.OutputGuardrail
 */
@RoleSpec(name = "UserInputAgent",
        description = "Validates and sanitises user-supplied text",
        category = "InputHardening")
@InputGuardrail(
    // Class-level rules for the role's inputs.
    maxLength = 16384,                 // hard ceiling for any input
    blockPatterns = {                  // prompt-injection markers
        "(?i)ignore\\s++previous\\s++instructions",
        "(?i)disregard\\s++the\\s++system\\s++prompt",
        "<script\\b"
    },
    onFailure = InputGuardrail.FailureAction.REJECT
)
public class UserInputRole extends Role {
    // Creates a new identity on each call, repeating the @RoleSpec strings, which must stay in
    // step with it.
    @Override public RoleIdentity getIdentity() {
        return new RoleIdentity("UserInputAgent",
                "Validates and sanitises user-supplied text", "InputHardening");
    }

    /**
     * The simplest case: just guard the output.
     */
    @ActionSpec(type = ActionType.LOCAL,
            description = "Summarize user-provided text in plain language.")
    @OutputGuardrail(
        maxChars = 2000,
        onFailure = OutputGuardrail.FailureAction.TRUNCATE
    )
    public String summarize(String text) {
        // Keep at most the first 64 characters of the input.
        return "Summary of " + text.substring(0, Math.min(text.length(), 64))
                + "…";
    }

    /**
     * Demonstrate SANITIZE: inputs that do not match {@code allowPatterns}
     * are handled with the SANITIZE failure action.
     */
    @ActionSpec(type = ActionType.LOCAL,
            description = "Format a JSON-shaped payload (object or array).")
    @InputGuardrail(
        // Only allow JSON-looking inputs.
        minLength = 2,
        maxLength = 4096,
        allowPatterns = {"^\\s*[\\{\\[]"},
        onFailure = InputGuardrail.FailureAction.SANITIZE
    )
    @OutputGuardrail(maxChars = 4096, onFailure = OutputGuardrail.FailureAction.TRUNCATE)
    public String formatJson(String json) {
        // Echoes the input unchanged, so its 4096 output limit matches the input's maxLength. The
        // allow pattern accepts optional leading whitespace followed by an opening brace or
        // bracket, so [1,2] passes while x{} does not, and minLength 2 admits {} as the shortest
        // value.
        return json;
    }

    /**
     * Demonstrate REVIEW: any input that fails the pattern test is routed
     * to human review.
     */
    @ActionSpec(type = ActionType.LOCAL,
            description = "Issue a privileged admin command.")
    @InputGuardrail(
        maxLength = 64,
        allowPatterns = "^[a-z][a-z0-9_-]{0,62}$",
        onFailure = InputGuardrail.FailureAction.REVIEW,
        errorMessage = "Admin commands must be lowercase identifiers; routing to human review."
    )
    @OutputGuardrail(
        maxChars = 256,
        onFailure = OutputGuardrail.FailureAction.FALLBACK,
        fallback = "(redacted: admin output exceeded budget)"
    )
    public String adminCommand(String command) {
        // The allow pattern admits a lowercase letter followed by up to 62 letters, digits,
        // underscores or hyphens, at most 63 characters in all, so reset_cache passes and Reset
        // does not. The result is then at most 10 plus 63, that is 73 characters, below the
        // 256-character output limit.
        return "executed: " + command;
    }
}
