/*
 * Declares a research role with two local actions that both draw on the research-corpus and
 * research-faq knowledge sources but differ in how the corpus is searched and how each segment is
 * laid out. All retrieval settings live in the annotations, and the method bodies only echo their
 * argument behind a fixed prefix. Each action declares its own @Knowledge list, so changing the
 * corpus settings on one action leaves the other unchanged.
 */
package com.zalsavan.integration.scop.examples;

import com.zalsavan.annotations.ActionSpec;
import com.zalsavan.annotations.Knowledge;
import com.zalsavan.annotations.RoleSpec;
import com.zalsavan.annotations.Search;
import com.zalsavan.enums.ActionType;
import com.zalsavan.models.role.RoleIdentity;
import com.zalsavan.roles.Role;

/**
 * A research role that pulls context from the {@code research-corpus}
 * knowledge source via two structured
 * {@link com.zalsavan.annotations.Search} configurations, plus the
 * {@code research-faq} source with its default search settings.
 *
 * <p>{@code answer} uses {@code HYBRID} search and {@code summarise} uses
 * {@code SEMANTIC} search; both tolerate retrieval failures with
 * {@code FallbackAction.CONTINUE} and format each retrieved segment with
 * their own {@code contextFormat}.
 *
 * @see com.zalsavan.annotations.Search
 * @see com.zalsavan.annotations.Knowledge
 */
@RoleSpec(name = "ResearchAgent",
        description = "Answers questions and summarises with citations",
        category = "Research")
@SuppressWarnings("unused")
public class ResearchRole extends Role {
    @Override public RoleIdentity getIdentity() {
        return new RoleIdentity("ResearchAgent",
                "Answers questions and summarises with citations", "Research");
    }

    /**
     * Answer a research question with citations.
     *
     * <p>Combines two {@link com.zalsavan.annotations.Knowledge} entries:
     * <ul>
     *   <li>{@code research-corpus} with {@link com.zalsavan.annotations.Search.Strategy#HYBRID HYBRID}
     *       search, the top 5 segments, each formatted with its source
     *       and score.</li>
     *   <li>{@code research-faq} with the default search settings.</li>
     * </ul>
     */
    @ActionSpec(type = ActionType.LOCAL,
            description = "Answer a research question with citations from the corpus.",
            knowledge = {
                    @Knowledge(name = "research-corpus",
                            search = @Search(
                                    strategy = Search.Strategy.HYBRID,
                                    topK = 5,
                                    minScore = 0.0,
                                    contextFormat = "[Source: ${source}, score=${score}]\n${content}\n\n",
                                    onFailure = Search.FallbackAction.CONTINUE)),
                    @Knowledge(name = "research-faq")
            })
    public String answer(String question) {
        // The body ignores any retrieved context: question what is X gives Answering: what is X,
        // and a null question gives Answering: null.
        return "Answering: " + question;
    }

    /**
     * Same corpus, different strategy: {@code SEMANTIC} search over the
     * top 3 segments, each wrapped with its source.
     */
    @ActionSpec(type = ActionType.LOCAL,
            description = "Summarise the most semantically relevant corpus segments for a topic.",
            knowledge = {
                    @Knowledge(name = "research-corpus",
                            search = @Search(
                                    strategy = Search.Strategy.SEMANTIC,
                                    topK = 3,
                                    minScore = 0.0,
                                    contextFormat = "<<< ${source}\n${content}\n>>>\n",
                                    onFailure = Search.FallbackAction.CONTINUE)),
                    @Knowledge(name = "research-faq")
            })
    public String summarise(String topic) {
        // Follows the same echo pattern as answer, so topic caching yields Summarising: caching.
        // Its corpus format drops the ${score} placeholder that answer's format includes, and it
        // asks for three segments instead of five.
        return "Summarising: " + topic;
    }
}
