/*
 * Static helpers for a MIDP game. They wrap and split text, read jar resources and single-record
 * stores, load images (optionally swapping a PNG palette), draw bitmap digits and glyphs, and draw
 * bars, gauges and screen wipes. They also cover integer geometry, random numbers and easing
 * toward a target. All methods share one small system font, its line height and one Random
 * instance, and a 360-entry sine table is built once when the class loads. drawFormattedText,
 * measureFormattedWidth and countLines read the same "#" plus six-character colour escapes, so a
 * string measured or counted by the latter two is laid out the same way when drawn.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import game.GameCore;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class DrawUtil {
      /**
       * Single font used by every text routine here; the formatted-text methods measure characters
       * with it even though they draw through whatever font the Graphics currently has.
       */
      public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      /**
       * Line advance for drawFormattedText and its wrap logic; countLines counts lines of this
       * height.
       */
      public static final int lineHeight = defaultFont.getHeight();
      /**
       * Shared generator behind randomNonNegative, randomSigned and randomInRange.
       */
      private static Random random;
      /**
       * Indexed by whole degrees 0..359, holding sine times 1024, so sinTable[90] is close to
       * 1024.
       */
      private static short[] sinTable;
      /**
       * Degrees in a full turn; it sets the table length and the loop bound, and halfCircle is
       * half of it (180).
       */
      private static int fullCircle;
      private static int halfCircle;

      static {
         random = new Random();
         fullCircle = 360;
         halfCircle = fullCircle >> 1;
         sinTable = new short[fullCircle];
         // sine table scaled by 1024, built by stepping a rotation one degree at a time
         int degreesPerRadian = fullCircle * 10000 / 2 / 31415;
         // degreesPerRadian works out to 3600000 / 2 / 31415 = 57 in integer arithmetic, so the
         // cosine accumulator starts at 57 * 1024 = 58368, i.e. cos(0) on the same scale.
         int cosScaled = degreesPerRadian * 1024;
         int sinScaled = 0;

         for(int angle = 0; angle < fullCircle; ++angle) {
            // Each pass records the current sine, then nudges the cosine by -sin and the sine by
            // +cos/57, rotating the pair about one degree. Trace: angle 0 stores 0 and raises
            // sinScaled to 1024, so angle 1 stores 1024 / 57 = 17, near sin(1) * 1024 = 17.9.
            int value = sinScaled / degreesPerRadian;
            sinTable[angle] = (short)value;
            cosScaled -= value;
            sinScaled += cosScaled / degreesPerRadian;
         }

         // The stepwise rotation drifts by rounding, so the two axis crossings are pinned to their
         // exact values after the loop.
         sinTable[180] = 0;
         sinTable[270] = -1024;
      }

      /**
       * Greedy per-character wrap. Each character costs its font width plus one pixel of spacing,
       * and when the running width would exceed maxWidth a '\n' is inserted before that character.
       * Null text or font returns a one-element array holding a "BUG split: " message instead of
       * throwing.
       */
      public static String[] wrapText(String text, Font font, int maxWidth) {
         if (text != null && font != null) {
            StringBuffer buffer = new StringBuffer(text);
            char[] chars = text.toCharArray();
            int length = chars.length;
            int lineWidth = 0;
            int lineCount = 0;
            int inserted = 0;

            for(int index = 0; index < length; ++index) {
               if (chars[index] == '\n') {
                  ++lineCount;
                  lineWidth = 0;
               } else if ((lineWidth += font.charWidth(chars[index]) + 1) > maxWidth) {
                  // inserted counts the breaks already added, keeping the insert position in the
                  // buffer aligned with index in the unmodified chars array.
                  buffer.insert(index + inserted, '\n');
                  ++lineCount;
                  ++inserted;
                  lineWidth = font.charWidth(chars[index]) + 1;
               }
            }

            // A trailing '\n' is appended so every line, including the last, ends in a separator.
            // lineCount then equals explicit newlines + inserted breaks + 1, the exact count
            // splitLines needs.
            ++lineCount;
            buffer.append('\n');
            return splitLines(buffer.toString(), '\n', lineCount);
         } else {
            return new String[]{(new StringBuffer()).append("BUG split: ").append(text).toString()};
         }
      }

      /**
       * Cuts text at '\n' into count pieces; a non-positive count is replaced by the number of
       * '\n' plus one. If the text runs out of separators before count pieces are taken, every
       * remaining entry receives the leftover tail.
       */
      private static String[] splitLines(String text, char separator, int count) {
         if (count <= 0) {
            count = 1;
            int index = -1;
            while ((index = text.indexOf('\n', index + 1)) >= 0) {
               ++count;
            }

            if (count < 0) {
               return new String[]{text};
            }
         }

         String[] lines = new String[count];

         for(int line = 0; line < count; ++line) {
            int end;
            if ((end = text.indexOf('\n')) == -1) {
               lines[line] = text;
            } else {
               lines[line] = text.substring(0, end);
               // The consumed line and its separator are dropped, so the next indexOf finds the
               // following line.
               text = text.substring(end + 1);
            }
         }

         return lines;
      }

      /**
       * Non-positive durations return at once; an interrupted or failed sleep is printed and the
       * call simply returns early.
       */
      public static void sleep(long millis) {
         if (millis <= 0L) {
            return;
         }

         try {
            Thread.sleep(millis);
         } catch (Exception e) {
            e.printStackTrace();
         }

      }

      /**
       * Null-tolerant close that swallows any close failure, so it can run unconditionally in
       * finally blocks.
       */
      public static void closeInput(InputStream stream) {
         if (stream == null) {
            return;
         }

         try {
            stream.close();
         } catch (Exception e) {
            // ignored
         }

      }

      /**
       * Output-stream twin of closeInput, with the same null and failure handling.
       */
      public static void closeOutput(OutputStream stream) {
         if (stream == null) {
            return;
         }

         try {
            stream.close();
         } catch (Exception e) {
            // ignored
         }

      }

      /**
       * Loads a whole classpath resource into memory. It returns null for a null path, a missing
       * resource or a read error, and both streams are closed in every case.
       */
      public static byte[] readResource(String path) {
         if (path == null) {
            return null;
         } else {
            InputStream input;
            // The resource is looked up through String's Class, so paths resolve the same way as
            // for any system class, normally from the jar root when they start with "/".
            if ((input = (new String()).getClass().getResourceAsStream(path)) == null) {
               return null;
            } else {
               // Copies in 1000-byte chunks; read returns -1 only at end of stream, and a short
               // read just writes fewer bytes.
               byte[] chunk = new byte[1000];
               ByteArrayOutputStream output = new ByteArrayOutputStream();

               int read;
               byte[] result;
               try {
                  while((read = input.read(chunk)) != -1) {
                     output.write(chunk, 0, read);
                  }

                  result = output.toByteArray();
               } catch (Exception e) {
                  e.printStackTrace();
                  return null;
               } finally {
                  closeInput(input);
                  closeOutput(output);
               }

               return result;
            }
         }
      }

      /**
       * Draws the full image bounds through drawImageRegion, so the same null-image check applies.
       */
      public static void drawWholeImage(Graphics graphics, Image image, int transform, int x, int y, int anchor) {
         if (image != null) {
            drawImageRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
         }
      }

      /**
       * A null image is silently skipped; the transform and anchor go straight to
       * Graphics.drawRegion.
       */
      public static void drawImageRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
         if (image != null) {
            graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
         }
      }

      /**
       * Axis-aligned overlap test with strict comparisons, so rectangles that only share an edge
       * do not count: x1 = 0, width1 = 10, x2 = 10 gives 10 > 10, false.
       */
      public static boolean rectsIntersect(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
         return x1 + width1 > x2 && x1 < x2 + width2 && y1 + height1 > y2 && y1 < y2 + height2;
      }

      public static int manhattanDistance(int x1, int y1, int x2, int y2) {
         return Math.abs(x1 - x2) + Math.abs(y1 - y2);
      }

      /**
       * Squared Euclidean distance, which lets range checks avoid a square root.
       */
      public static int squaredDistance(int x1, int y1, int x2, int y2) {
         x1 -= x2;
         y1 -= y2;
         return x1 * x1 + y1 * y1;
      }

      /**
       * Inclusive range test done on squares: (0,0) to (3,4) with range 5 gives 25 <= 25, true.
       * Identical points always pass, even with range 0.
       */
      public static boolean isWithinRange(int x1, int y1, int x2, int y2, int range) {
         if (x1 == x2 && y1 == y2) {
            return true;
         } else {
            return squaredDistance(x1, y1, x2, y2) <= range * range;
         }
      }

      /**
       * Returns {x, y, width, height} in the order restoreClip reads them back.
       */
      public static int[] saveClip(Graphics graphics) {
         int[] clip;
         (clip = new int[4])[0] = graphics.getClipX();
         clip[1] = graphics.getClipY();
         clip[2] = graphics.getClipWidth();
         clip[3] = graphics.getClipHeight();
         return clip;
      }

      public static void restoreClip(Graphics graphics, int[] clip) {
         graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
      }

      /**
       * Relative names get a leading "/" so they resolve from the jar root. A missing or
       * undecodable image yields null rather than an exception.
       */
      public static Image loadImage(String path) {
         if (!path.startsWith("/")) {
            StringBuffer buffer = (new StringBuffer()).append("/");
            buffer.append(path);
            path = buffer.toString();
         }

         try {
            return Image.createImage(path);
         } catch (IOException e) {
            return null;
         }
      }

      /**
       * Loads an image and, when a non-blank palette resource exists, replaces its palette before
       * decoding. A missing palette falls back to the plain image, while a missing image with a
       * present palette returns null.
       */
      public static Image loadImageWithOverlay(String path, String palettePath) {
         if (palettePath != null && palettePath.trim().length() != 0) {
            byte[] paletteData;
            if ((paletteData = readResource(palettePath)) == null) {
               return loadImage(path);
            } else {
               byte[] imageData;
               if ((imageData = readResource(path)) == null) {
                  return null;
               } else {
                  return patchImage(imageData, paletteData);
               }
            }
         } else {
            return loadImage(path);
         }
      }

      /**
       * Patches the raw PNG bytes in place and decodes them. Without a palette chunk the bytes are
       * decoded unchanged; a null argument returns null.
       */
      public static Image patchImage(byte[] imageData, byte[] paletteData) {
         if (imageData != null && paletteData != null) {
            // find the PNG "PLTE" chunk: {data offset, data length}
            int[] chunk = null;
            for(int index = 0; index < imageData.length; ++index) {
               if (imageData[index] == 80 && imageData[index + 1] == 76 && imageData[index + 2] == 84 && imageData[index + 3] == 69) {
                  // The chunk length is the big-endian 32-bit value in the four bytes just before
                  // the chunk type, as PNG lays chunks out as length, type, data, CRC.
                  int chunkLength = (imageData[index - 4] & 255) << 24 | (imageData[index - 3] & 255) << 16 | (imageData[index - 2] & 255) << 8 | (imageData[index - 1] & 255);
                  chunk = new int[]{index + 4, chunkLength};
                  break;
               }
            }

            if (chunk != null) {
               // overwrite the palette data and store the new chunk CRC after it
               System.arraycopy(paletteData, 0, imageData, chunk[0], paletteData.length);
               // The checksum spans the four type bytes plus the data, which is why it starts at
               // chunk[0] - 4 and covers chunk[1] + 4 bytes.
               int crc = Checksum.crc(imageData, chunk[0] - 4, chunk[1] + 4);
               int crcOffset = chunk[0] + chunk[1];
               // The CRC is stored big-endian right after the data, most significant byte first.
               imageData[crcOffset] = (byte)(crc >> 24);
               imageData[crcOffset + 1] = (byte)(crc >> 16);
               imageData[crcOffset + 2] = (byte)(crc >> 8);
               imageData[crcOffset + 3] = (byte)crc;
            }

            return Image.createImage(imageData, 0, imageData.length);
         } else {
            return null;
         }
      }

      /**
       * Reinterprets a signed byte value as 0..255: -1 becomes 255, and 0..127 pass through.
       */
      public static int unsignedByteAsInt(int value) {
         if (value < 0) {
            value += 256;
         }

         return value;
      }

      public static short unsignedByteAsShort(byte value) {
         return (short)(value < 0 ? value + 256 : value);
      }

      /**
       * Keeps the low 8 bits and maps 128..255 to -128..-1: 200 gives -56, and 511 gives -1.
       */
      public static byte toSignedByte(int value) {
         int low;
         if ((low = value & 255) > 127) {
            low = -(256 - low);
         }

         return (byte)low;
      }

      /**
       * Digit-by-digit binary square root returning the floor. bit starts at 4^31, the largest
       * power of four a positive long holds, and drops two bit positions per round. Negative input
       * never passes the comparison and yields 0. Example: 10 gives 3.
       */
      public static long integerSqrt(long value) {
         long root = 0L;

         for(long bit = 4611686018427387904L; bit > 0L; bit >>= 2) {
            if (value >= root + bit) {
               value -= root + bit;
               root = root >> 1;
               root += bit;
            } else {
               root >>= 1;
            }
         }

         return root;
      }

      /**
       * Draws an integer from a horizontal digit strip where digit d sits at d * digitWidth and a
       * minus sign at index 10. Digits are placed from the right edge leftward, and the return
       * value is the total width including any sign cell.
       */
      public static int drawNumber(Graphics graphics, Image digits, int digitWidth, int number, int x, int y, int anchor) {
         if (digits == null) {
            return 0;
         } else {
            int height = digits.getHeight();
            int digitCount = 1;

            // Counts digits by repeated division, so 0 still counts as one digit.
            for(int rest = number / 10; rest != 0; rest /= 10) {
               ++digitCount;
            }

            int totalWidth = digitWidth * digitCount + (number < 0 ? digitWidth : 0);
            if ((anchor & Graphics.BOTTOM) != 0) {
               y -= height;
            } else if ((anchor & Graphics.VCENTER) != 0) {
               y -= height / 2;
            }

            // Horizontal anchors are turned into the right edge the loop draws from; with neither
            // LEFT nor HCENTER set, x is already taken as that right edge.
            if ((anchor & Graphics.LEFT) != 0) {
               x += totalWidth;
            } else if ((anchor & Graphics.HCENTER) != 0) {
               x += totalWidth / 2;
            }

            // Example: -45 with digitWidth 8, anchored LEFT at x = 10. Two digits plus a sign give
            // totalWidth 24, so '5' ends at 34, '4' at 26 and the minus at 18, filling 10..34.
            int remaining = Math.abs(number);
            int drawX = x;

            for(int count = 0; count < digitCount; ++count) {
               int digit = remaining % 10;
               remaining /= 10;
               drawImageRegion(graphics, digits, digit * digitWidth, 0, digitWidth, height, Sprite.TRANS_NONE, drawX, y, Graphics.TOP | Graphics.RIGHT);
               drawX -= digitWidth;
            }

            if (number < 0) {
               drawImageRegion(graphics, digits, digitWidth * 10, 0, digitWidth, height, Sprite.TRANS_NONE, drawX, y, Graphics.TOP | Graphics.RIGHT);
            }

            return totalWidth;
         }
      }

      /**
       * Always draws exactly two digits with x as the left edge, so 7 shows as "07" and 123 shows
       * only "23"; a negative number adds a leading sign cell.
       */
      public static int drawTwoDigitNumber(Graphics graphics, Image digits, int digitWidth, int number, int x, int y, int anchor) {
         if (digits == null) {
            return 0;
         } else {
            int height = digits.getHeight();
            int totalWidth = (digitWidth << 1) + (number < 0 ? digitWidth : 0);
            int drawX = x + totalWidth;
            int remaining = Math.abs(number);

            for(int count = 0; count < 2; ++count) {
               int digit = remaining % 10;
               remaining /= 10;
               drawImageRegion(graphics, digits, digit * digitWidth, 0, digitWidth, height, Sprite.TRANS_NONE, drawX, y, Graphics.TOP | Graphics.RIGHT);
               drawX -= digitWidth;
            }

            if (number < 0) {
               drawImageRegion(graphics, digits, digitWidth * 10, 0, digitWidth, height, Sprite.TRANS_NONE, drawX, y, Graphics.TOP | Graphics.RIGHT);
            }

            return totalWidth;
         }
      }

      /**
       * Draws cell index of a 20-cell horizontal glyph strip, converting the anchor to a top-left
       * position. It returns the right edge so calls can be chained; a null image or an index
       * outside 0..19 draws nothing and returns x unchanged.
       */
      public static int drawGlyph(Graphics graphics, Image glyphs, int glyphWidth, int index, int x, int y, int anchor) {
         if (glyphs != null && (index >= 0 && index <= 19)) {
            int height = glyphs.getHeight();
            if ((anchor & Graphics.BOTTOM) != 0) {
               y -= height;
            } else if ((anchor & Graphics.VCENTER) != 0) {
               y -= height >> 1;
            }

            if ((anchor & Graphics.RIGHT) != 0) {
               x -= glyphWidth;
            } else if ((anchor & Graphics.HCENTER) != 0) {
               x -= glyphWidth >> 1;
            }

            drawImageRegion(graphics, glyphs, index * glyphWidth, 0, glyphWidth, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
            return x + glyphWidth;
         } else {
            return x;
         }
      }

      /**
       * Returns 0..|bound| - 1; bound 0 returns 0 instead of dividing by zero.
       */
      public static int randomNonNegative(int bound) {
         return bound == 0 ? 0 : Math.abs(random.nextInt() % bound);
      }

      /**
       * Keeps the sign of nextInt, so results span -(|bound| - 1)..|bound| - 1.
       */
      public static int randomSigned(int bound) {
         return bound == 0 ? 0 : random.nextInt() % bound;
      }

      /**
       * Inclusive at both ends in either argument order: (5, 2) gives 2 + randomNonNegative(4),
       * i.e. 2..5.
       */
      public static int randomInRange(int first, int second) {
         int min = Math.min(first, second);
         int max = Math.max(first, second);
         return min + randomNonNegative(max + 1 - min);
      }

      /**
       * Argument order is (value, max, min); if min exceeds max, max wins because it is applied
       * last.
       */
      public static int clamp(int value, int max, int min) {
         return Math.min(max, Math.max(min, value));
      }

      /**
       * Requires values sorted ascending. Returns an index holding key, or -1 when key is absent
       * or the array is null.
       */
      public static int binarySearchShort(short[] values, int key) {
         if (values == null) {
            return -1;
         } else {
            int low = 0;
            int high = values.length - 1;

            while (low <= high) {
               int middle = (low + high) / 2;
               if (values[middle] == key) {
                  return middle;
               }

               if (values[middle] < key) {
                  low = middle + 1;
               } else {
                  high = middle - 1;
               }
            }

            return -1;
         }
      }

      /**
       * Reads a resource laid out as a big-endian short count followed by that many
       * DataInputStream.readUTF strings. A missing resource, a count of zero or less, or any read
       * failure returns null.
       */
      public static String[] readStringArray(String path) {
         InputStream input = null;
         DataInputStream dataInput = null;

         try {
            if ((input = (new String()).getClass().getResourceAsStream(path)) == null) {
               return null;
            } else {
               short count;
               if (0 >= (count = (dataInput = new DataInputStream(input)).readShort())) {
                  return null;
               } else {
                  String[] strings = new String[count];

                  for(int index = 0; index < count; ++index) {
                     strings[index] = dataInput.readUTF();
                  }

                  return strings;
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            closeInput(input);
            // Closing both wrappers is harmless because closeInput ignores the second close of the
            // shared stream.
            closeInput(dataInput);
         }

         return null;
      }

      /**
       * Same resource format as readStringArray, but the strings are joined with '\n' and no
       * trailing separator is added.
       */
      public static String readStringResource(String path) {
         InputStream input = null;
         DataInputStream dataInput = null;

         try {
            if ((input = (new String()).getClass().getResourceAsStream(path)) == null) {
               return null;
            } else {
               short count;
               if (0 >= (count = (dataInput = new DataInputStream(input)).readShort())) {
                  return null;
               } else {
                  StringBuffer buffer = new StringBuffer();

                  for(int index = 0; index < count; ++index) {
                     buffer.append(dataInput.readUTF());
                     if (index != count - 1) {
                        buffer.append("\n");
                     }
                  }

                  return buffer.toString();
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            closeInput(input);
            closeInput(dataInput);
         }

         return null;
      }

      /**
       * Keeps exactly one record per store name. The first save adds it, which becomes record ID 1
       * since RMS IDs start at 1, and later saves overwrite ID 1. Null data is ignored and
       * failures are printed.
       */
      public static void saveRecord(String name, byte[] data) {
         if (data == null) {
            return;
         }

         RecordStore store = null;

         try {
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
               store.addRecord(data, 0, data.length);
            } else {
               store.setRecord(1, data, 0, data.length);
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            closeStore(store);
         }
      }

      private static void closeStore(RecordStore store) {
         if (store == null) {
            return;
         }

         try {
            store.closeRecordStore();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      /**
       * Opens without creating, so a missing store or record ends in an exception and returns
       * null; the store is closed either way.
       */
      public static byte[] loadRecord(String name) {
         RecordStore store = null;

         try {
            store = RecordStore.openRecordStore(name, false);
            return store.getRecord(1);
         } catch (Exception e) {
            return null;
         } finally {
            closeStore(store);
         }
      }

      /**
       * Moves value toward target by |step| and snaps to target instead of overshooting: value 10,
       * target 12, step -5 gives 15, clamped to 12.
       */
      public static int moveToward(int value, int target, int step) {
         int amount = Math.abs(step);
         if (value > target) {
            if ((value -= amount) < target) {
               value = target;
            }
         } else if (value < target && (value += amount) > target) {
            value = target;
         }

         return value;
      }

      public static int approach(int value, int target) {
         return approachStep(value, target, 4, 3);
      }

      /**
       * Leaves only difference / divisor of the gap, so each call covers the rest. Gaps within
       * threshold snap to target. Trace 0 to 30 with (4, 3): 20, then 27, then a gap of 3 snaps to
       * 30.
       */
      public static int approachStep(int value, int target, int threshold, int divisor) {
         int result = target;
         int difference;
         if (value != target) {
            if (Math.abs(difference = target - value) <= threshold) {
               result = target;
            } else {
               result = target - difference / divisor;
            }
         }

         return result;
      }

      /**
       * Eases each axis independently with the approach defaults and returns a new {x, y} array.
       */
      public static int[] approachPair(int x, int y, int targetX, int targetY) {
         int newX = approachStep(x, targetX, 4, 3);
         int newY = approachStep(y, targetY, 4, 3);
         return new int[]{newX, newY};
      }

      /**
       * Scrollbar-style gauge: a 4-pixel track inside a 6-pixel border, with the thumb's offset
       * and size proportional to position / total and visible / total. total must be non-zero.
       * Example: height 102, total 200, position 50, visible 100 gives offset 25 and a thumb 51
       * rows tall.
       */
      public static void drawVerticalGauge(Graphics graphics, int total, int position, int visible, int x, int y, int height) {
         graphics.setColor(Colors.gaugeBackColor);
         graphics.fillRect(x + 1, y + 1, 4, height - 2);
         int thumbOffset = (height - 2) * position / total;
         int thumbSize = (height - 2) * visible / total;
         graphics.setColor(Colors.gaugeFillColor);
         graphics.fillRect(x + 1, y + 1 + thumbOffset, 4, thumbSize + 1);
         graphics.setColor(Colors.gaugeBorderColor);
         graphics.drawRect(x, y, 5, height - 1);
      }

      /**
       * Clamps base + offset; the min test runs last, so min wins when min exceeds max.
       */
      public static int clampRange(int base, int offset, int max, int min) {
         int result;
         if ((result = base + offset) > max) {
            result = max;
         }

         if (result < min) {
            result = min;
         }

         return result;
      }

      public static int clampToRange(int value, int max, int min) {
         return clampRange(0, value, max, min);
      }

      /**
       * Formats the time as "M/D HH:MM". Calendar.MONTH is zero-based, so 1 is added.
       */
      public static String formatDateTime() {
         StringBuffer buffer = new StringBuffer();
         Calendar calendar;
         (calendar = Calendar.getInstance()).setTime(new Date());
         // Hours and minutes are zero-padded but month and day are not, e.g. "3/7 09:05", using
         // the device's default calendar and time zone.
         buffer.append(calendar.get(Calendar.MONTH) + 1);
         buffer.append('/');
         buffer.append(calendar.get(Calendar.DAY_OF_MONTH));
         buffer.append(' ');
         int field;
         if ((field = calendar.get(Calendar.HOUR_OF_DAY)) < 10) {
            buffer.append("0");
         }

         buffer.append(field);
         buffer.append(':');
         field = calendar.get(Calendar.MINUTE);
         if (field < 10) {
            buffer.append("0");
         }

         buffer.append(field);
         return buffer.toString();
      }

      /**
       * Swaps the codes in pairs 0<->2, 1<->3, 4<->5, 6<->7, so applying it twice returns any code
       * from 0 to 7; other input gives 0.
       */
      public static int mapDirection(int direction) {
         switch(direction) {
         case 0:
            return 2;
         case 1:
            return 3;
         case 2:
            return 0;
         case 3:
            return 1;
         case 4:
            return 5;
         case 5:
            return 4;
         case 6:
            return 7;
         case 7:
            return 6;
         default:
            return 0;
         }
      }

      /**
       * Sets the two GameCore flags to true, then plays 16 frames. Each frame repaints the screen
       * at its own position and overlays black bars every 15 pixels whose width shrinks from 15 to
       * 0, so the first frame is fully black and the last shows the scene unobscured.
       */
      public static void wipeWithScene(Graphics graphics, Screen screen, GameCore core, int x, int y, int width, int height) {
         GameCore.overlayVisible = true;
         GameCore.touchActive = true;

         for(int stripe = 15; stripe >= 0; stripe--) {
            screen.paint(graphics, screen.x, screen.y);
            graphics.setColor(0);

            for(int column = 0; column < width; column += 15) {
               // Bars start at column 0 and span the full given height regardless of the x and y
               // arguments.
               graphics.fillRect(column + 0, 0, stripe, height);
            }

            core.flushGraphics();
         }

      }

      /**
       * Grows black bars from 0 to 15 pixels wide at a 15-pixel pitch without repainting in
       * between, so the last frame leaves the whole width black.
       */
      public static void wipeToBlack(Graphics graphics, GameCore core, int x, int y, int width, int height) {
         for(int stripe = 0; stripe <= 15; ++stripe) {
            graphics.setColor(0);

            for(int column = 0; column < width; column += 15) {
               graphics.fillRect(column + 0, 0, stripe, height);
            }

            core.flushGraphics();
         }

      }

      /**
       * Draws one horizontal line per colour, stacked one row apart, all of the same proportional
       * length. Example: width 50 at 40 percent gives length 19, so each line spans 20 pixels.
       * Null colours or a non-positive percent draw nothing.
       */
      public static void drawPercentBars(Graphics graphics, int width, int x, int y, int percent, int[] colors) {
         if (colors == null) {
            return;
         } else if (percent <= 0) {
            return;
         } else {
            if (percent > 100) {
               percent = 100;
            }

            int length = width * percent / 100 - 1;

            for(int row = 0; row < colors.length; ++row) {
               graphics.setColor(colors[row]);
               graphics.drawLine(x, y + row, x + length, y + row);
            }

         }
      }

      /**
       * Per-channel linear blend of 0xRRGGBB colours at step / steps, truncating each channel
       * toward the start colour; any alpha byte is dropped. steps must be non-zero. Example:
       * 0x000000 to 0xFF0000 at 1 of 4 gives 0x3F0000.
       */
      public static int blendColor(int from, int to, int steps, int step) {
         return ((from >> 16 & 255) + ((to >> 16 & 255) - (from >> 16 & 255)) * step / steps << 16) + ((from >> 8 & 255) + ((to >> 8 & 255) - (from >> 8 & 255)) * step / steps << 8) + ((from & 255) + ((to & 255) - (from & 255)) * step / steps);
      }

      /**
       * Fixed 32x6 bar: a black frame, a 30x4 background, and a fill of percent * 30 / 100 pixels,
       * so 50 percent fills 15. The frame and background are drawn even at zero percent.
       */
      public static void drawProgressBar(Graphics graphics, int unused1, int unused2, int x, int y, int percent, int unused3, int backColor, int fillColor) {
         graphics.setColor(0);
         graphics.fillRect(x, y, 32, 6);
         graphics.setColor(backColor);
         graphics.fillRect(x + 1, y + 1, 30, 4);
         if (percent <= 0) {
            return;
         } else {
            if (percent > 100) {
               percent = 100;
            }

            graphics.setColor(fillColor);
            graphics.fillRect(x + 1, y + 1, percent * 30 / 100, 4);
         }
      }

      /**
       * Clears the whole rect to black, then fills the proportional length below a one-pixel
       * highlight line drawn on the top row.
       */
      public static void drawTwoToneBar(Graphics graphics, int x, int y, int width, int height, int percent, int unused, int fillColor, int highlightColor) {
         fillRectColor(graphics, 0, x, y, width, height);
         if (percent <= 0) {
            return;
         } else {
            if (percent > 100) {
               percent = 100;
            }

            int length = width * percent / 100;
            fillRectColor(graphics, fillColor, x, y + 1, length, height - 1);
            graphics.setColor(highlightColor);
            graphics.drawLine(x, y, x + length - 1, y);
         }
      }

      /**
       * Draws a black copy offset one pixel right and down first, so the coloured fill on top
       * appears to cast a shadow.
       */
      public static void drawBarFill(Graphics graphics, int x, int y, int width, int height, int percent, int fillColor) {
         if (percent <= 0) {
            return;
         } else {
            if (percent > 100) {
               percent = 100;
            }

            int length = width * percent / 100;
            fillRectColor(graphics, 0, x + 1, y + 2, length, height - 1);
            fillRectColor(graphics, fillColor, x, y + 1, length, height - 1);
         }
      }

      /**
       * Same fill and highlight as drawTwoToneBar, but without clearing the background first.
       */
      public static void drawBarSegment(Graphics graphics, int x, int y, int width, int height, int percent, int fillColor, int highlightColor) {
         if (percent <= 0) {
            return;
         } else {
            if (percent > 100) {
               percent = 100;
            }

            int length = width * percent / 100;
            fillRectColor(graphics, fillColor, x, y + 1, length, height - 1);
            graphics.setColor(highlightColor);
            graphics.drawLine(x, y, x + length - 1, y);
         }
      }

      /**
       * Draws the remaining share of a circle as a pie starting at 12 o'clock, so 25 percent
       * sweeps 270 degrees counterclockwise. The 56-pixel arc is offset by 3 and clipped to a
       * 50x50 box so its rim is cut square, and the caller's clip is restored afterwards.
       */
      public static void drawPieGauge(Graphics graphics, int unused1, int unused2, int x, int y, int percent, int color) {
         if (percent <= 0) {
            return;
         } else {
            if (percent > 100) {
               percent = 100;
            }

            graphics.setColor(color);
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.setClip(x, y, 50, 50);
            graphics.fillArc(x - 3, y - 3, 56, 56, 90, 360 - percent * 360 / 100);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         }
      }

      // "#" followed by six hex digits switches the drawing colour; returns false if the text was cut off
      public static final boolean drawFormattedText(Graphics graphics, String text, int color, int startY, int x, int y, int width, int height) {
         if (text == null) {
            return true;
         } else {
            // The caller's clip is saved so the clipRect intersection below can be undone at the
            // end.
            int[] clip = saveClip(graphics);
            graphics.clipRect(x, y, width, height);
            // startY is the absolute y of the first line, so text can be scrolled by passing a
            // value above y; lines fully above the box are measured but not drawn.
            int cursorY = startY;
            int cursorX = 0;
            graphics.setColor(color);
            StringBuffer hex = new StringBuffer();

            int index;
            nextChar:
            for(index = 0; index < text.length(); ++index) {
               char ch;
               if ((ch = text.charAt(index)) == '#') {
                  // When the next character is also '#', this '#' is drawn as an ordinary
                  // character and the second one is examined on the next pass.
                  if (index + 1 >= text.length() || text.charAt(index + 1) != '#') {
                     hex.delete(0, hex.length());
                     for(int offset = 1; offset < 7; ++offset) {
                        if (index + offset >= text.length()) {
                           graphics.setColor(color);
                           continue nextChar;
                        }

                        char digit;
                        // Any character from '0' to 'f' is accepted here; parseHexColor falls back
                        // to the default colour when the six characters are not valid hex.
                        if ((digit = text.charAt(index + offset)) < '0' || digit > 'f') {
                           // A short or broken escape resets to the default colour and skips only
                           // the '#', so the following characters are drawn as text.
                           graphics.setColor(color);
                           continue nextChar;
                        }

                        hex.append(digit);
                     }

                     // Skips the six colour characters; the loop increment then moves past the
                     // last of them.
                     index += 6;
                     graphics.setColor(parseHexColor(hex.toString(), color));
                     hex.delete(0, hex.length());
                     continue;
                  }

                  int charWidth = defaultFont.charWidth(ch);
                  if (ch == '\n') {
                     cursorX = 0;
                     cursorY += lineHeight;
                  } else {
                     // Wraps per character, not per word, as soon as the next character would
                     // cross the box width.
                     if (cursorX + charWidth > width) {
                        cursorX = 0;
                        cursorY += lineHeight;
                     }

                     if (cursorY > y - lineHeight) {
                        // The first character whose line starts at or below the bottom edge stops
                        // drawing, which leaves index short of the text length and makes the
                        // method return false.
                        if (cursorY >= y + height) {
                           break;
                        }

                        graphics.drawChar(ch, cursorX + x, cursorY, Graphics.TOP | Graphics.LEFT);
                     }

                     cursorX += charWidth;
                  }
               } else {
                  int charWidth = defaultFont.charWidth(ch);
                  if (ch == '\n') {
                     cursorX = 0;
                     cursorY += lineHeight;
                  } else {
                     if (cursorX + charWidth > width) {
                        cursorX = 0;
                        cursorY += lineHeight;
                     }

                     if (cursorY > y - lineHeight) {
                        if (cursorY >= y + height) {
                           break;
                        }

                        graphics.drawChar(ch, cursorX + x, cursorY, Graphics.TOP | Graphics.LEFT);
                     }

                     cursorX += charWidth;
                  }
               }
            }

            restoreClip(graphics, clip);
            if (index >= text.length()) {
               return true;
            } else {
               return false;
            }
         }
      }

      /**
       * The anchor argument is ignored; images are always placed top-left.
       */
      public static final void drawImageAt(Graphics graphics, Image image, int x, int y, int anchor) {
         graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
      }

      /**
       * Leaves the graphics colour set to color for later drawing.
       */
      public static final void fillRectColor(Graphics graphics, int color, int x, int y, int width, int height) {
         graphics.setColor(color);
         graphics.fillRect(x, y, width, height);
      }

      public static final void fillRoundedRectColor(Graphics graphics, int color, int x, int y, int width, int height, int arcWidth, int arcHeight) {
         graphics.setColor(color);
         graphics.fillRoundRect(x, y, width, height, 20, 10);
      }

      /**
       * Width of text on one line, ignoring wrapping. A valid six-character escape adds nothing, a
       * '#' without one is skipped and adds nothing, and '\n' is measured like any other
       * character.
       */
      public static final int measureFormattedWidth(String text) {
         if (text == null) {
            return 0;
         } else {
            int width = 0;

            nextChar:
            for(int index = 0; index < text.length(); ++index) {
               char ch;
               if ((ch = text.charAt(index)) == '#') {
                  for(int offset = 1; offset < 7; ++offset) {
                     char digit;
                     if (index + offset >= text.length() || (digit = text.charAt(index + offset)) < '0' || digit > 'f') {
                        continue nextChar;
                     }
                  }

                  index += 6;
               } else {
                  width += defaultFont.charWidth(ch);
               }
            }

            return width;
         }
      }

      /**
       * Counts lines the way drawFormattedText wraps them: one to start, plus one per '\n' and per
       * character that would cross maxWidth. An empty string gives 1 and null gives 0.
       */
      public static final int countLines(String text, int maxWidth) {
         if (text == null) {
            return 0;
         } else {
            StringBuffer hex = new StringBuffer();
            int lineWidth = 0;
            int lines = 1;

            nextChar:
            for(int index = 0; index < text.length(); ++index) {
               char ch;
               if ((ch = text.charAt(index)) == '#') {
                  for(int offset = 1; offset < 7; ++offset) {
                     char digit;
                     if (index + offset >= text.length() || (digit = text.charAt(index + offset)) < '0' || digit > 'f') {
                        continue nextChar;
                     }

                     hex.append(digit);
                  }

                  index += 6;
                  hex.delete(0, hex.length());
               } else {
                  int charWidth = defaultFont.charWidth(ch);
                  if (ch == '\n') {
                     lineWidth = 0;
                     ++lines;
                  } else {
                     if (lineWidth + charWidth > maxWidth) {
                        lineWidth = 0;
                        ++lines;
                     }

                     lineWidth += charWidth;
                  }
               }
            }

            return lines;
         }
      }

      /**
       * Parses the six characters as base-16 RGB, e.g. "ff8000" gives 0xFF8000; a parse failure is
       * printed and returns the fallback.
       */
      private static int parseHexColor(String hex, int fallback) {
         if (hex == null) {
            return fallback;
         } else {
            try {
               return Integer.parseInt(hex, 16);
            } catch (Exception e) {
               e.printStackTrace();
               return fallback;
            }
         }
      }
}
