/*
 * Holds the UI colours in static fields that load fills in one pass over a DataInputStream, so
 * painting code such as InfoTable and Page reads them directly. load has to run before anything
 * paints; until then the arrays are null and the single colours are 0.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The UI colour table, read from /ao_color.dat. Each colour list is stored as a byte count and
 * that many ints, each single colour as an int, in the order load() reads them.
 */
public final class Colors {
	public static int[] backgroundColors;
	public static int[] barColorsA;
	public static int[] barColorsB;
	public static int[] barColorsC;
	public static int[] borderColors;
	public static int[] boxColors;
	public static int[] cellColors;
	public static int[] fieldColors;
	public static int[] frameColors;
	public static int[] gradientColors;
	public static int[] gridColors;
	public static int[] headerColors;
	public static int[] panelColors;
	public static int[] panelGradient;
	public static int[] slotColors;
	public static int[] tabColors;
	public static int[] titleColors;

	public static int barBorderColor;
	public static int chargeColor;
	public static int cursorColor;
	public static int fillColor;
	public static int frameColor;
	public static int gaugeBackColor;
	public static int gaugeBorderColor;
	public static int gaugeColor;
	public static int gaugeFillColor;
	public static int highlightColor;
	public static int hintColor;
	public static int hintShadow;
	public static int labelBackground;
	public static int labelBorder;
	public static int labelShadow;
	public static int labelText;
	public static int normalTextColor;
	public static int outlineColor;
	public static int panelColor;
	public static int scrollTextColor;
	public static int selectedTextColor;
	public static int selectedTextOutline;
	public static int selectionFill;
	public static int shadowColor;
	public static int tabBorderColor;
	public static int tabColor;
	public static int tabFocusColor;
	public static int tabSelectedColor;
	public static int textColor;
	public static int textOutlineColor;

	/**
	 * The order of assignments here is the file layout, so moving, adding or removing a line
	 * shifts every later value. A stream that ends early throws EOFException from a read and
	 * leaves the earlier fields already set.
	 */
	public static void load(final DataInputStream in) throws IOException {
		backgroundColors = readColors(in);
		barColorsA = readColors(in);
		barColorsB = readColors(in);
		barColorsC = readColors(in);
		borderColors = readColors(in);
		boxColors = readColors(in);
		cellColors = readColors(in);
		fieldColors = readColors(in);
		frameColors = readColors(in);
		gradientColors = readColors(in);
		gridColors = readColors(in);
		headerColors = readColors(in);
		panelColors = readColors(in);
		panelGradient = readColors(in);
		slotColors = readColors(in);
		tabColors = readColors(in);
		titleColors = readColors(in);

		// The single colours follow all seventeen lists, 4 bytes each, read with no count in
		// front.
		barBorderColor = in.readInt();
		chargeColor = in.readInt();
		cursorColor = in.readInt();
		fillColor = in.readInt();
		frameColor = in.readInt();
		gaugeBackColor = in.readInt();
		gaugeBorderColor = in.readInt();
		gaugeColor = in.readInt();
		gaugeFillColor = in.readInt();
		highlightColor = in.readInt();
		hintColor = in.readInt();
		hintShadow = in.readInt();
		labelBackground = in.readInt();
		labelBorder = in.readInt();
		labelShadow = in.readInt();
		labelText = in.readInt();
		normalTextColor = in.readInt();
		outlineColor = in.readInt();
		panelColor = in.readInt();
		scrollTextColor = in.readInt();
		selectedTextColor = in.readInt();
		selectedTextOutline = in.readInt();
		selectionFill = in.readInt();
		shadowColor = in.readInt();
		tabBorderColor = in.readInt();
		tabColor = in.readInt();
		tabFocusColor = in.readInt();
		tabSelectedColor = in.readInt();
		textColor = in.readInt();
		textOutlineColor = in.readInt();
	}

	private static int[] readColors(final DataInputStream in) throws IOException {
		// The count is a signed byte, so it must be 0 to 127. For example, 2 followed by eight
		// bytes gives a two-entry array. A count of 0 gives an empty array rather than null, and a
		// byte above 127 reads as negative and makes the allocation throw.
		final int[] colors = new int[in.readByte()];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = in.readInt();
		}
		return colors;
	}
}
