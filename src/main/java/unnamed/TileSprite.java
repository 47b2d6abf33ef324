/*
 * Loads a paletted tile sheet with 4 bits per pixel and draws one tile at a time, with rotation,
 * mirroring and anchoring packed into the frame argument. load reads tile rectangles, per-tile
 * palette rows and ARGB4444 palettes, then widens the palettes to ARGB8888 ints, with alpha
 * overrides for a few sprite ids. draw expands the tile's nibbles through the chosen palette into
 * a shared static buffer. It then turns and flips that buffer in place through a per-call copy and
 * hands the result to Graphics.drawRGB. release drops the sheet's arrays.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileSprite extends Sprite {
	/**
	 * Palette row for each tile; draw multiplies it by 16 to pick that row's 16 entries within the
	 * chosen palette.
	 */
	private byte[] tilePalette;
	/**
	 * Two pixels per byte, with the high nibble on the left. Rows are super.width bytes long
	 * because load halves the pixel width.
	 */
	private byte[] pixelData;
	/**
	 * Indexed by palette number; each palette holds paletteRows * 16 ARGB8888 colours.
	 */
	private int[][] palettes;
	/**
	 * Scratch space shared by every TileSprite and every call. A tile's width times height must
	 * fit in 10000 entries, or the index error is caught and the tile is not drawn; draws must not
	 * overlap.
	 */
	private static int[] pixels = new int[10 * 1000];

	private TileSprite() {
	}

	/**
	 * frame packs the tile index in bits 0–11, a turn in bits 12–13, flip bits 14 and 15, and bits
	 * 30 and 31, which both flip and move the anchor. palette picks the palette; the last argument
	 * is not read.
	 */
	public final void draw(Graphics graphics, int x, int y, int frame, int palette, int unused) {
		try {
			DirectUtils.getDirectGraphics(graphics);
			int bufferPos = 0;
			// Each flip is the XOR of two bits, so setting both bits of a pair cancels the flip.
			boolean flipHorizontal = ((frame >> 31) & 1) != 0 ^ ((frame >> 15) & 1) != 0;
			boolean flipVertical = ((frame >> 30) & 1) != 0 ^ ((frame >> 14) & 1) != 0;
			int frameIndex = frame & 0xfff;
			// Row 2 gives offset 32, that is, entries 32 to 47.
			int paletteRowOffset = (this.tilePalette[frameIndex]) << 4;
			// xs is in pixels while pixelData is in bytes, so an odd x starts mid-byte, and a tile
			// that ends mid-byte needs a final half byte.
			boolean leftMisaligned = this.xs[frameIndex] % 2 == 1;
			boolean rightMisaligned = (this.widths[frameIndex] - this.xs[frameIndex] % 2) % 2 == 1;
			int loopWidth = this.widths[frameIndex] / 2;
			int srcX = this.xs[frameIndex] / 2;
			// Traces: x 3, width 3 gives a low nibble then one full byte (loopWidth 2, cursor from
			// 1); x 3, width 4 adds a trailing high nibble; x 2, width 3 gives one full byte and a
			// high nibble.
			if (leftMisaligned && !rightMisaligned) {
				loopWidth++;
			}

			// pixel data holds two 4-bit palette indices per byte
			for (int srcY = this.ys[frameIndex]; srcY < (this.ys[frameIndex] + this.heights[frameIndex]); ++srcY) {
				int srcXCursor = 0;
				if (leftMisaligned) {
					// The low nibble holds the right-hand pixel of a byte, which is the first
					// pixel needed at an odd x.
					pixels[bufferPos++] = this.palettes[palette][paletteRowOffset + (this.pixelData[srcY * super.width + srcX] & 0xf)];
					srcXCursor = 1;
				}

				// After a leading half byte the cursor starts at 1, so srcX + srcXCursor lands on
				// the next full byte.
				for (; srcXCursor < loopWidth; ++srcXCursor) {
					byte data = this.pixelData[srcY * super.width + srcXCursor + srcX];
					pixels[bufferPos++] = this.palettes[palette][paletteRowOffset + ((data >> 4) & 0xf)];
					pixels[bufferPos++] = this.palettes[palette][paletteRowOffset + (data & 0xf)];
				}

				if (rightMisaligned) {
					// srcXCursor now indexes the byte after the last full one, and its high nibble
					// is the tile's last pixel.
					pixels[bufferPos++] = this.palettes[palette][paletteRowOffset + ((this.pixelData[srcY * super.width + srcXCursor + srcX] >> 4) & 0xf)];
				}
			}

			int outW = this.widths[frameIndex];
			int outH = this.heights[frameIndex];
			// Turns 4096 and 12288 swap output width and height; 8192 keeps them.
			switch (frame & 0x3000) {
			case 4096:
				outW = this.heights[frameIndex];
				outH = this.widths[frameIndex];
				break;
			default:
				break;
			case 12288:
				outW = this.heights[frameIndex];
				outH = this.widths[frameIndex];
			}

			// A fresh array on each call, used to hold the unturned tile and as the source for
			// each flip.
			int[] copy = new int[outW * outH];
			if ((frame & 0x3000) != 0) {
				// turn clockwise: 4096 by 270 degrees, 8192 by 180, 12288 by 90; the flips then act on the turned tile
				System.arraycopy(pixels, 0, copy, 0, copy.length);

				for (int k = 0; k < outH; ++k) {
					for (int l = 0; l < outW; ++l) {
						switch (frame & 0x3000) {
						case 4096:
							// pixels was filled with outH-wide rows, so this reads source row l,
							// column outH-1-k.
							pixels[k * outW + l] = copy[l * outH + outH - 1 - k];
							break;
						case 8192:
							// A half turn reads the whole buffer backwards.
							pixels[k * outW + l] = copy[copy.length - 1 - k * outW - l];
							break;
						default:
							// Only 12288 reaches here; it reads source row outW-1-l, column k.
							pixels[k * outW + l] = copy[(outW - 1 - l) * outH + k];
						}
					}
				}
			}

			if (flipHorizontal) {
				System.arraycopy(pixels, 0, copy, 0, copy.length);

				for (int k = 0; k < outH; ++k) {
					for (int l = 0; l < outW; ++l) {
						// Mirrors each row by writing column l to column outW-1-l.
						pixels[k * outW + (outW - 1 - l)] = copy[k * outW + l];
					}
				}
			}

			if (flipVertical) {
				System.arraycopy(pixels, 0, copy, 0, copy.length);

				for (int m = 0; m < outH; ++m) {
					// Writes source row outH-1-m into row m, one row copy at a time.
					System.arraycopy(copy, (outH - 1 - m) * outW, pixels, outW * m, outW);
				}
			}

			// Bit 31 makes x the right edge of the tile: x 100 with width 16 draws from 84.
			if ((frame & Integer.MIN_VALUE) != 0) {
				x -= outW;
			}

			// Bit 30 likewise makes y the bottom edge.
			if ((frame & 1073741824) != 0) {
				y -= outH;
			}

			// The scan length equals outW because the buffer rows are packed. Alpha processing is
			// on, so transparent palette entries show through.
			graphics.drawRGB(pixels, 0, outW, x, y, outW, outH, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Frees the sheet's arrays but leaves paletteCount as is. A draw called afterwards fails
	 * inside its own catch.
	 */
	public final void release() {
		this.xs = null;
		this.ys = null;
		this.widths = null;
		this.heights = null;
		this.tilePalette = null;
		this.pixelData = null;

		for (int i = 0; i < super.paletteCount; ++i) {
			this.palettes[i] = null;
		}

		this.palettes = null;
	}

	/**
	 * Stream layout: a short tile count; for each tile a palette-row byte, short x, short y, and
	 * unsigned byte width and height; palette count and row count bytes; count × rows × 16
	 * ARGB4444 shorts; then pixel width and height as shorts and the packed pixel bytes. id
	 * selects the alpha overrides below.
	 */
	public static Sprite load(InputStream stream, int id) {
		TileSprite sprite = new TileSprite();

		try {
			sprite.count = DataReader.readShort(stream);
			sprite.xs = new short[sprite.count];
			sprite.ys = new short[sprite.count];
			sprite.widths = new short[sprite.count];
			sprite.heights = new short[sprite.count];
			sprite.tilePalette = new byte[sprite.count];

			int index;
			for (index = 0; index < sprite.count; ++index) {
				sprite.tilePalette[index] = DataReader.readByte(stream);
				sprite.xs[index] = DataReader.readShort(stream);
				sprite.ys[index] = DataReader.readShort(stream);
				sprite.widths[index] = (short) DataReader.readByte(stream);
				// Width and height are stored unsigned in a signed byte, so -56 becomes 200.
				if (sprite.widths[index] < 0) {
					sprite.widths[index] = (short) (sprite.widths[index] + 256);
				}

				sprite.heights[index] = (short) DataReader.readByte(stream);
				if (sprite.heights[index] < 0) {
					sprite.heights[index] = (short) (sprite.heights[index] + 256);
				}
			}

			sprite.paletteCount = DataReader.readByte(stream);
			int paletteRows = DataReader.readByte(stream);
			// Each row holds 16 entries, so 2 rows give 32 ints per palette.
			sprite.palettes = new int[sprite.paletteCount][(paletteRows << 4)];
			for (int j = 0; j < sprite.paletteCount; ++j) {
				for (index = 0; index < paletteRows << 4; ++index) {
					// readShort sign-extends, so an entry with alpha nibble 8 or more is negative
					// here, and the masking after the overrides discards the extra bits. Widening
					// example: 0xF123 becomes 0xF0102030, with each nibble moved to the top of its
					// 8-bit channel.
					sprite.palettes[j][index] = DataReader.readShort(stream);
					// some sprites override the alpha nibble of individual palette entries
					switch (id) {
					// Override indexes run only from 0 to 15, so they touch just the first row of
					// each palette. Each override keeps the low 12 colour bits and sets a new
					// alpha nibble on top.
					case 24:
						switch (index) {
						case 0:
						default:
							break;
						case 1:
							// The short cast keeps only the low 16 bits, so 0xfffff000 and 0xf000
							// yield the same entry here.
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xfffff000);
							break;
						case 2:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffffe000);
							break;
						case 3:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffffd000);
							break;
						case 4:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffffc000);
							break;
						case 5:
						case 6:
						case 7:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffffb000);
							break;
						case 8:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffff9000);
							break;
						case 9:
							// Constants below 0x8000 leave the entry positive; both forms give the
							// same alpha nibble after the widening mask.
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0x6000);
							break;
						case 10:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0x5000);
							break;
						case 11:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffff8000);
							break;
						case 12:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0x7000);
							break;
						case 13:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0x6000);
							break;
						case 14:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0x5000);
							break;
						case 15:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0x4000);
						}

						break;
					// Sprite 25 leaves entries 0 and 1 unchanged.
					case 25:
						switch (index) {
						case 0:
						default:
							break;
						case 1:
							break;
						case 2:
						case 3:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffffe000);
							break;
						case 4:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffffc000);
							break;
						case 5:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffffa000);
							break;
						case 6:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffff8000);
							break;
						case 7:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0x6000);
							break;
						case 8:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0x3000);
							break;
						case 9:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0x2000);
							break;
						case 10:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0x1000);
							break;
						case 11:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xfffff000);
							break;
						case 12:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffffd000);
							break;
						case 13:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffffb000);
							break;
						case 14:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffff9000);
							break;
						case 15:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0x7000);
						}

						break;
					// Sprite 57 leaves entries 0 to 3, 14 and 15 unchanged.
					case 57:
						switch (index) {
						case 0:
						default:
							break;
						case 1:
							break;
						case 2:
							break;
						case 3:
							break;
						case 4:
						case 5:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffffe000);
							break;
						case 6:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffffd000);
							break;
						case 7:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffffc000);
							break;
						case 8:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffff9000);
							break;
						case 9:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffff8000);
							break;
						case 10:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0x6000);
							break;
						case 11:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0x4000);
							break;
						case 12:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0x3000);
							break;
						case 13:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0x2000);
						}

						break;
					// Sprites 58 and 59 differ only at entry 5, and entries above 9 keep their
					// stored alpha.
					case 58:
						switch (index) {
						case 0:
						default:
							break;
						case 1:
							break;
						case 2:
						case 3:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffffe000);
							break;
						case 4:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffffd000);
							break;
						case 5:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffffb000);
							break;
						case 6:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffff9000);
							break;
						case 7:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0x7000);
							break;
						case 8:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0x5000);
							break;
						case 9:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0x2000);
						}

						break;
					case 59:
						switch (index) {
						case 0:
						default:
							break;
						case 1:
							break;
						case 2:
						case 3:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffffe000);
							break;
						case 4:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffffd000);
							break;
						case 5:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffffc000);
							break;
						case 6:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffff9000);
							break;
						case 7:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0x7000);
							break;
						case 8:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0x5000);
							break;
						case 9:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0x2000);
						}

						break;
					// Sprite 66 sets entries 2 to 12.
					case 66:
						switch (index) {
						case 0:
						default:
							break;
						case 1:
							break;
						case 2:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffffe000);
							break;
						case 3:
						case 4:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffffb000);
							break;
						case 5:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffffa000);
							break;
						case 6:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffff8000);
							break;
						case 7:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0x7000);
							break;
						case 8:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0x6000);
							break;
						case 9:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0x5000);
							break;
						case 10:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0x3000);
							break;
						case 11:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0x2000);
							break;
						case 12:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0x1000);
						}

						break;
					// Sprite 72 sets only entries 2 to 6; any other id keeps every palette entry
					// as read.
					case 72:
						switch (index) {
						case 0:
						default:
							break;
						case 1:
							break;
						case 2:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffffe000);
							break;
						case 3:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffffb000);
							break;
						case 4:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0xffff8000);
							break;
						case 5:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0x5000);
							break;
						case 6:
							sprite.palettes[j][index] = (short) ((sprite.palettes[j][index] & 0xfff) | 0x2000);
						}
					}

					// expand ARGB4444 to ARGB8888
					sprite.palettes[j][index] = (((sprite.palettes[j][index] & 0xf000) << 16) | ((sprite.palettes[j][index] & 0xf00) << 12) | ((sprite.palettes[j][index] & 0xf0) << 8) | ((sprite.palettes[j][index] & 0xf) << 4));
				}
			}

			// The stored width is in pixels and is halved to bytes per row: 64 pixels give 32
			// bytes, and integer division makes 65 give 32 too.
			sprite.width = DataReader.readShort(stream);
			sprite.height = DataReader.readShort(stream);
			sprite.width /= 2;
			sprite.pixelData = new byte[sprite.width * sprite.height];
			// readFully fails on a short stream, and the catch then returns null.
			new DataInputStream(stream).readFully(sprite.pixelData);
			// Closes the caller's stream once the sheet has been read.
			stream.close();
			return sprite;
		} catch (Exception ex) {
			// Any read error yields null rather than a partly filled sprite.
			ex.printStackTrace();
			return null;
		}
	}
}
