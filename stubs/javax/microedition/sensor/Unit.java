/*
 * Stand-in for the phone's JSR-256 sensor API: a channel's unit, shown by its symbol.
 */
package javax.microedition.sensor;

public class Unit {
	private final String symbol;

	private Unit(String symbol) {
		this.symbol = symbol;
	}

	public static Unit getUnit(String symbol) {
		return new Unit(symbol);
	}

	public String toString() {
		return symbol;
	}
}
