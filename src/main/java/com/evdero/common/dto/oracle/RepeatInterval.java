/*
 * Parses a semicolon-separated KEY=VALUE schedule rule into one field per keyword, and rebuilds
 * such a rule from those fields. The parsing constructor and getRepeatInterval work as a pair. The
 * no-argument constructor leaves every field null, so Lombok setters can fill them in.
 */
package com.evdero.common.dto.oracle;

import java.util.Locale;

import lombok.Data;

@Data
public class RepeatInterval {
	private String freq;
	private Integer interval;
	private String byMonth;
	private String byWeek;
	private String ByYearDay;
	private String byDate;
	private String byMonthDay;
	private String byDay;
	private String byHour;
	private String byMinute;
	private String bySecond;

	public RepeatInterval() {}

	/**
	 * Keys match case-insensitively, and only the FREQ value is upper-cased. Parts that do not
	 * split into exactly two pieces on '=' are ignored, as are unknown keys, and a later duplicate
	 * key overwrites an earlier one. Example: 'freq=daily; interval=2' gives freq DAILY and
	 * interval 2. A non-numeric INTERVAL throws NumberFormatException, and a null argument throws
	 * on split.
	 */
	public RepeatInterval(String repeatInterval) {
		var parts = repeatInterval.split(";");
		for (String part : parts) {
			var keyValue = part.split("=");
			if (keyValue.length == 2) {
				switch (keyValue[0].trim().toLowerCase(Locale.ROOT)) {
				case "freq":
					this.freq = keyValue[1].trim().toUpperCase(Locale.ROOT);
					break;
				case "interval":
					this.interval = Integer.parseInt(keyValue[1].trim());
					break;
				case "bymonth":
					this.byMonth = keyValue[1].trim();
					break;
				case "byweek":
					this.byWeek = keyValue[1].trim();
					break;
				case "byyearday":
					this.ByYearDay = keyValue[1].trim();
					break;
				case "bydate":
					this.byDate = keyValue[1].trim();
					break;
				case "bymonthday":
					this.byMonthDay = keyValue[1].trim();
					break;
				case "byday":
					this.byDay = keyValue[1].trim();
					break;
				case "byhour":
					this.byHour = keyValue[1].trim();
					break;
				case "byminute":
					this.byMinute = keyValue[1].trim();
					break;
				case "bysecond":
					this.bySecond = keyValue[1].trim();
					break;
				}
			}
		}
	}

	/**
	 * Always starts with FREQ, written as 'null' when unset. It then appends only the non-null
	 * fields, in a fixed order and joined by '; ', e.g. FREQ=DAILY; INTERVAL=2.
	 */
	public String getRepeatInterval() {
		var result = "FREQ=" + this.freq;
		if (this.interval != null) {
			result += "; INTERVAL=" + this.interval;
		}
		if (this.byMonth != null) {
			result += "; BYMONTH=" + this.byMonth;
		}
		if (this.byWeek != null) {
			result += "; BYWEEK=" + this.byWeek;
		}
		if (this.ByYearDay != null) {
			result += "; BYYEARDAY=" + this.ByYearDay;
		}
		if (this.byDate != null) {
			result += "; BYDATE=" + this.byDate;
		}
		if (this.byMonthDay != null) {
			result += "; BYMONTHDAY=" + this.byMonthDay;
		}
		if (this.byDay != null) {
			result += "; BYDAY=" + this.byDay;
		}
		if (this.byHour != null) {
			result += "; BYHOUR=" + this.byHour;
		}
		if (this.byMinute != null) {
			result += "; BYMINUTE=" + this.byMinute;
		}
		if (this.bySecond != null) {
			result += "; BYSECOND=" + this.bySecond;
		}
		return result;
	}
}
