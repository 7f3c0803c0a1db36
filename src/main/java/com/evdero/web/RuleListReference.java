/*
 * Jackson type token for reading a JSON array as a list of strings.
 */
package com.evdero.web;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

final class RuleListReference extends TypeReference<List<String>> {}
