/*
 * Pairs a guide script with the provider and component context it runs in.
 */
package com.evdero.sqlife.guide;

public record GuideActivation(GuideScript script, String componentContextId, GuideComponentProvider provider) {}
