/*
 * Wires a SCOPBridge the way a host does, and runs one action of an example role from the command
 * line: the role's simple name, the action's name, then name=value parameters.
 */
package com.zalsavan.integration.scop.examples;

import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.identity.AgentPrincipal;
import com.zalsavan.integration.scop.ActionExecutionResult;
import com.zalsavan.integration.scop.SCOPBridge;
import com.zalsavan.security.InvocationContext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Prints the system prompt of an example role, executes one of its actions and prints the result.
 *
 * <p>Usage: {@code BridgeExample <Role> <action> [name=value ...]}, for example
 * {@code BridgeExample UserInputRole summarize text=hello}.
 */
public final class BridgeExample {

    private BridgeExample() {
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        if (args.length < 1) {
            System.err.println("Usage: BridgeExample <Role> <action> [name=value ...]");
            System.exit(2);
        }
        Object role = Class.forName(BridgeExample.class.getPackageName() + "." + args[0])
                .getDeclaredConstructor().newInstance();
        String action = args.length > 1 ? args[1] : "";
        Map<String, Object> params = new LinkedHashMap<>();
        for (int index = 2; index < args.length; index++) {
            String[] pair = args[index].split("=", 2);
            params.put(pair[0], pair.length > 1 ? pair[1] : "");
        }

        SCOPBridge bridge = SCOPBridge.getInstance()
                .authorityScope(AuthorityScope.of(action))
                .liabilitySink(audit -> System.out.println("[audit] " + audit));
        System.out.println(bridge.buildSystemPromptFromAnnotations(role));

        ActionExecutionResult result = bridge.executeAction(role, action, params, null,
                InvocationContext.of(new AgentPrincipal("example-operator")));
        System.out.println("success: " + result.isSuccess());
        if (result.isSuccess()) {
            System.out.println("narration: " + result.getNarration());
            System.out.println("outcome: " + result.getOutcome());
        } else {
            System.out.println("error: " + result.getErrorMessage());
        }
    }
}
