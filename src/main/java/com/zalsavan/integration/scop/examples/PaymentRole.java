/*
 * Declares a payment role whose charge action fails at random, and pairs it with a fallback method
 * that turns the failure into a queued receipt. charge either returns a charged receipt or throws.
 * chargeFallback takes the same request id and amount plus the thrown failure, and builds its
 * reply from the failure's message. Tracing, metering and the link between the two methods are
 * carried only by annotations; the methods share no state.
 */
package com.zalsavan.integration.scop.examples;

import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.Fallback;
import com.zalsavan.annotations.Metered;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.annotations.Traced;
import com.zalsavan.enums.ActionType;
import com.zalsavan.models.role.RoleIdentity;
import com.zalsavan.roles.Role;

import java.util.concurrent.ThreadLocalRandom;

/**
 * A payment role combining three cross-cutting decorators:
 *
 * <ul>
 *   <li>{@link Traced @Traced} — traces the {@code charge} action,
 *       including its arguments.</li>
 *   <li>{@link Metered @Metered} — meters the {@code charge} action with
 *       a latency histogram.</li>
 *   <li>{@link Fallback @Fallback} — substitutes a queued receipt when the
 *       underlying call fails.</li>
 * </ul>
 *
 * @see com.zalsavan.annotations.Traced
 * @see com.zalsavan.annotations.Metered
 * @see com.zalsavan.annotations.Fallback
 * @see ResearchRole
 * @see WeatherRole
 */
@RoleSpec(name = "PaymentAgent",
        description = "Processes payments with resilience decorators",
        category = "Payments")
public class PaymentRole extends Role {
    @Override public RoleIdentity getIdentity() {
        return new RoleIdentity("PaymentAgent",
                "Processes payments with resilience decorators", "Payments");
    }

    /**
     * Charge a customer's payment method. The body simulates a flaky
     * external API (50% success). When the API fails the
     * {@link #chargeFallback(String, int, Throwable)} branch produces a
     * queued-receipt string instead.
     */
    @ActionSpec(type = ActionType.LOCAL,
            description = "Charge a customer's account.")
    @Traced(operationName = "payment.charge", includeArgs = true)
    @Metered(name = "payment.charge", histogram = true)
    public String charge(String requestId, int amount) {
        // Simulate a flaky external API. The fallback below converts the
        // failure into a queued-receipt response.
        if (ThreadLocalRandom.current().nextBoolean()) {
            // This branch is taken on about half the calls. The message embeds the request id, so
            // for id r1 the fallback's reason reads Payment API unavailable for request r1.
            throw new RuntimeException("Payment API unavailable for request " + requestId);
        }
        // The amount is not checked, so zero or negative values pass through; request r1 with
        // amount 500 yields CHARGED:r1:500.
        return "CHARGED:" + requestId + ":" + amount;
    }

    /**
     * Fallback for {@code charge}. The output is a queued-receipt string
     * carrying the failure's message.
     */
    @Fallback(forAction = "charge", maxRetries = 2)
    public String chargeFallback(String requestId, int amount, Throwable failure) {
        // With request r1, amount 500 and the exception from charge, this yields QUEUED:r1:500
        // (reason: Payment API unavailable for request r1). A failure with no message puts the
        // word null in the reason.
        return "QUEUED:" + requestId + ":" + amount
                + " (reason: " + failure.getMessage() + ")";
    }
}
