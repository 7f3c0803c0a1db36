package com.evdero.control;

/**
 * One edit of a {@link CodeArea}'s text: at {@code position}, {@code removed} was taken out and
 * {@code inserted} put in; {@code version} is the content version after the edit.
 */
public record ContentChange(int position, String removed, String inserted, long version) {
}
