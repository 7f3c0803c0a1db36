/*
 * Jackson type token for reading a JSON array into a list of strings.
 */
package com.evdero.web;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

final class StringListReference extends TypeReference<List<String>> {}
