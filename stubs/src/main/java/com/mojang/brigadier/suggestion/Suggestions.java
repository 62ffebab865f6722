// Replacement for Brigadier's Suggestions (not served by any registry): the completions, sorted.
package com.mojang.brigadier.suggestion;

import java.util.List;

/**
 * Holds plain strings with no range, unlike Brigadier's list of Suggestion.
 */
public record Suggestions(List<String> getList) {
}
