package com.mirabex.tunekast3.parsers;

/**
 * Ticker feed parser; its class serves as the log tag of the RSS parsing.
 */
public class TickerParser {
}
