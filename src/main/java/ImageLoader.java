/*
 * Loads a picture set, which is a header of layout data plus a list of encoded images, and paints
 * the image that a score selects, with an optional text bubble. The data comes from the "Obrazky"
 * record store cache, a bundled resource or an HTTP POST, tried in that order by load. run is
 * meant for a worker thread: by default it fetches the slot name list, and after configure it
 * loads that one slot and then resets itself to list mode. Network data is cached by readAndStore,
 * with the header in record 1 and the images in the records after it. progress and statusText are
 * written here while loading, for other code to read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ImageLoader implements Runnable {

	/**
	 * Sent as the second UTF field of every request body.
	 */
	public static String deviceModel = "T610";
	
	public String slotName;
	
	/**
	 * Zero selects the layered layout: base image 1 with overlays placed through extraData. Any
	 * other value selects one whole image per level, placed by a pair in imagePositions.
	 */
	private byte mode;
	
	public short startCredit;
	public short height;
	/**
	 * Held ten times larger than on the wire. readAndStore divides by 10 again when caching, so
	 * wire 25 becomes 250 here and is stored as 25.
	 */
	public short thresholds[];
	
	private byte extraData[];
	private byte labelColors[];
	private byte labelOffsets[];
	private byte imagePositions[];
	
	private byte imageData[][];
	
	public String names[];
	public byte[] icons[];
	
	public String statusText;
	/**
	 * Decoded image cached under currentIndex. run resets currentIndex to 0, so the next paint
	 * decodes again, since paint asks for index 0 only when the set holds a single image.
	 */
	private Image currentImage;
	
	public boolean useNetwork;
	
	/**
	 * True makes run fetch the name list. configure clears it and run sets it again after loading
	 * a slot.
	 */
	private boolean firstRun;

	private int currentIndex;
	
	private int progressWidth;
	/**
	 * Grows by quanta of progressWidth as loading goes on, and run resets it to 0.
	 */
	public int progress;
	
	private GMIDlet midlet;
	
	public ImageLoader(GMIDlet midlet, int progressWidth) {
		this.midlet = midlet;
		this.progressWidth = progressWidth;
		firstRun = true;
	}

	public void run() {
		currentIndex = 0;
		statusText = "";
		progress = 0;
		Thread.yield();
		// Without a preceding configure, every run fetches the list.
		if (firstRun) {
			loadList();
		} else {
			load(slotName);
			firstRun = true;
		}
	}
	
	/**
	 * Returns null for data that cannot be decoded, and callers skip drawing in that case.
	 */
	private Image decodeImage(byte[] data) {
		Image img = null;
		try {
			img = Image.createImage(data, 0, data.length);
		} catch (Exception e) {}
		return img;
	}
	
	private void advanceProgress(int delta) {
		progress += delta;
		Thread.yield();
	}
	
	/**
	 * Succeeds only when record 1 begins with exactly this slot name. The rest of that record is
	 * the header and image count, and images follow in records 2 onward.
	 */
	private boolean loadFromStore(String name) {
		RecordStore rs = null;
		byte[] headerData = null;
		try {
			rs = RecordStore.openRecordStore("Obrazky", false);
			headerData = rs.getRecord(1);
		} catch (RecordStoreException e) {
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException e) {
				}
			}
		}
		
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			// When the store is missing, headerData is still null here, this constructor throws,
			// and the method returns false.
			bais = new ByteArrayInputStream(headerData);
			dis = new DataInputStream(bais);
			
			String storedName = dis.readUTF();
			
			if (!name.equals(storedName)) {
				throw new Exception();
			}
			
			readHeader(dis);
			
			int numImages = dis.readShort();
			imageData = new byte[numImages][];
			
		} catch (Exception e) {
			return false;
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
				}
			}
			if (bais != null) {
				try {
					bais.close();
				} catch (IOException e) {
				}
			}
		}
		
		try {
			rs = RecordStore.openRecordStore("Obrazky", false);
			for (int i = 0; i < imageData.length; i++) {
				// Record IDs are taken as contiguous from 2, as readAndStore writes them into a
				// freshly recreated store.
				imageData[i] = rs.getRecord(i + 2);
			}
		} catch (RecordStoreException e) {
			return false;
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException e) {
				}
			}
		}
		
		return true;
	}

	/**
	 * Expects the header, a short image count, then each image as a short length followed by its
	 * bytes. When store is true, the set is also cached and the progress is split across the read
	 * and the writes.
	 */
	private boolean readAndStore(DataInputStream dis, boolean store) {
		int totalSize = 0;
		int progressQuantum = 0;
		
		try {
			readHeader(dis);

			int numImages = dis.readShort();
			imageData = new byte[numImages][];
			
			// Determine the delta for progress bar
			if (store) progressQuantum = progressWidth / (numImages * 2 + 2);
			else progressQuantum = progressWidth / (numImages + 2);
			
			int size;
			for (int i = 0; i < numImages; i++) {
				advanceProgress(progressQuantum);
				// readShort is signed, so a length above 32767 reads as negative and fails the
				// load just as zero does.
				size = dis.readShort();
				totalSize += size;
				if (size > 0) {
					imageData[i] = new byte[size];
					dis.readFully(imageData[i], 0, size);
				} else {
					return false;
				}
			}
			
		} catch (Exception e) {
			return false;
		} finally {
			if (dis != null) {
				try {
					// Closes the stream the caller passed in.
					dis.close();
				} catch (IOException e) {
				}
			}
		}
		
		Thread.yield();
		
		if (store) {
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			boolean result = false;
			
			try {
				// The slot name leads the header so that loadFromStore can match it. The fields
				// after it mirror readHeader's order.
				dos.writeUTF(slotName);
				
				dos.writeByte(mode);
				
				dos.writeShort(startCredit);
				dos.writeShort(height);
				dos.writeShort(thresholds.length);
				for (int i = 0; i < thresholds.length; i++) {
					dos.writeShort(thresholds[i] / 10);
				}

				if (mode == 0) {
					dos.writeShort(extraData.length);
					dos.write(extraData, 0, extraData.length);
				}

				dos.writeShort(labelOffsets.length);
				dos.write(labelOffsets, 0, labelOffsets.length);

				dos.writeShort(labelColors.length);
				dos.write(labelColors, 0, labelColors.length);
				
				if (mode == 0) dos.writeByte(imagePositions[0]);
				else {
					dos.writeShort(imagePositions.length);
					dos.write(imagePositions, 0, imagePositions.length);
				}
				
				dos.writeShort(imageData.length);
				
				byte[] headerData = baos.toByteArray();
				
				RecordStore rs = null;
				try {
					
					try {
						// Deleting first makes the new store start again at record 1, so the
						// header lands there.
						RecordStore.deleteRecordStore("Obrazky");
					} catch (RecordStoreException e) {
					}
					
					rs = RecordStore.openRecordStore("Obrazky", true);
					
					// A 256-byte margin is kept: with a 300-byte header and 20000 bytes of images,
					// more than 20556 bytes must be free.
					if (rs.getSizeAvailable() > headerData.length + totalSize + 256) {
						
						rs.addRecord(headerData, 0, headerData.length);
						
						for (int i = 0; i < imageData.length; i++) {
							advanceProgress(progressQuantum);
							rs.addRecord(imageData[i], 0, imageData[i].length);
						}
						
						// Later loads of this slot in the session then fall back to the bundled
						// resource once the cache is not matched.
						useNetwork = false;
					} else {
						// With too little space the cache is dropped, but the images already read
						// stay in memory and the load still counts as successful.
						statusText = midlet.strings[2];
						RecordStore.deleteRecordStore("Obrazky");
					}
				} catch (Exception e) {
				} finally {
					if (rs != null) {
						try {
							rs.closeRecordStore();
						} catch (RecordStoreException e) {
						}
					}
				}
				
				// Record store errors above are swallowed, so reaching here means true even if
				// nothing was cached.
				result = true;
				
			} catch (Exception e) {
				result = false;
			} finally {
				if (dos != null) {
					try {
						dos.close();
					} catch (IOException e) {
					}
				}
				if (baos != null) {
					try {
						baos.close();
					} catch (IOException e) {
					}
				}
			}
			
			return result;
			
		}
		
		return true;
	}

	/**
	 * Reads fields in the order readAndStore writes them after the slot name.
	 */
	private void readHeader(DataInputStream dis) throws IOException {
		int i;
		short count;

		mode = dis.readByte();

		startCredit = dis.readShort();
		height = dis.readShort();
		count = dis.readShort();
		thresholds = new short[count];
		for (i = 0; i < count; i++) {
			// Thresholds are scaled by 10 on read.
			thresholds[i] = (short) (dis.readShort() * 10);
		}
		
		if (mode == 0) {
			count = dis.readShort();
			extraData = new byte[count];
			dis.readFully(extraData, 0, count);
		}
		
		count = dis.readShort();
		labelOffsets = new byte[count];
		dis.readFully(labelOffsets, 0, count);

		count = dis.readShort();
		labelColors = new byte[count];
		dis.readFully(labelColors, 0, count);
		
		if (mode == 0) {
			// Mode 0 keeps a single position byte, its picture's x and y, and has an extraData
			// block; other modes keep a position list.
			imagePositions = new byte[1];
			imagePositions[0] = dis.readByte();
		}
		else {
			count = dis.readShort();
			imagePositions = new byte[count];
			dis.readFully(imagePositions, 0, count);
		}
	}

	/**
	 * Returns a connection with an HTTP 200 response still open for reading, or null on any
	 * failure. A null return makes the caller's openDataInputStream throw, and its catch sets the
	 * generic status message.
	 */
	private HttpConnection requestData(String slot) {
		DataOutputStream dos = null;
		HttpConnection hc = null;

		try {
			// Two of fourteen steps of the progress width are spent on the request itself.
			int quantum = progressWidth / 14;
			
			advanceProgress(quantum);
			
			hc = (HttpConnection) Connector.open("http://scores.example/wap/d.x",
					Connector.READ_WRITE);
			hc.setRequestMethod(HttpConnection.POST);
			hc.setRequestProperty("Content-Type", "application/x");
			hc.setRequestProperty("Accept", "application/x");
			dos = hc.openDataOutputStream();
			dos.writeUTF("Slot");
			dos.writeUTF(deviceModel);
			dos.writeShort(0);
			dos.writeByte(0);
			dos.writeByte(1);
			dos.writeUTF(slot);
			dos.writeUTF(midlet.getAppProperty("MIDlet-Jar-URL"));
			dos.writeUTF("SET610");
			// Devices without this property send "NA".
			String imei = System.getProperty("IMEI");
			if (imei == null) imei = "NA";
			dos.writeUTF(imei);
			dos.flush();
			
			advanceProgress(quantum);

			// Throwing here lets the catch close the connection before returning null.
			if (hc.getResponseCode() != HttpConnection.HTTP_OK)
				throw new IllegalStateException();

			return hc;
			
		} catch (Exception e) {
			try {
				if (hc != null)
					hc.close();
			} catch (Exception e2) {
			}
			return null;
		} finally {
			try {
				// Only the request stream is closed, and the connection stays open for the caller
				// to read the reply.
				if (dos != null)
					dos.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Tries the cache first. It then uses the network or a bundled resource named after the slot,
	 * and only the network path caches what it read.
	 */
	private void load(String slot) {

		if (loadFromStore(slot)) return;
		
		HttpConnection hc = null;
		try {
			DataInputStream dis;
			
			if (useNetwork) {
				hc = requestData(slot);
				dis = hc.openDataInputStream();
			
				// The first reply byte is a status, and a nonzero value is followed by a UTF error
				// message shown as statusText.
				if (dis.readByte() != 0) {
					// Error
					statusText = dis.readUTF();
					dis.close();
					return;
				}
			} else {
				dis = new DataInputStream(getClass().getResourceAsStream("/" + slot));
			}
			
			if (readAndStore(dis, useNetwork)) {
				return;
			} else {
				statusText = midlet.strings[17];
			}
			
		} catch (Exception e) {
			statusText = midlet.strings[17];
		} finally {
			if (hc != null) {
				try {
					hc.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Reads a short count and that many UTF names, then that many icons, each a short length plus
	 * bytes. A length of zero or less leaves that icon null. On a read error it returns the names
	 * read so far, or an empty array if the count itself failed.
	 */
	private String[] readStringArray(DataInputStream dis) {
		String[] names = new String[0];
		
		int i;
		try {
			int count = dis.readShort();
			names = new String[count];
			for (i = 0; i < count; i++) {
				names[i] = dis.readUTF();
			}
			
			int size;
			// This also replaces icons as a side effect, so getAllNames overwrites whatever
			// loadList set.
			icons = new byte[count][];
			for (i = 0; i < count; i++) {
				size = dis.readShort();
				if (size > 0) {
					icons[i] = new byte[size];
					dis.readFully(icons[i], 0, size);
				} else {
					icons[i] = null;
				}
			}
			
		} catch (Exception e) {
		}
		
		return names;
	}
	
	private void loadList() {
		HttpConnection hc = null;
		DataInputStream dis = null;
		try {
			Thread.yield();
			// The slot "/" asks the server for the list of slots rather than one picture set.
			hc = requestData("/");

			dis = hc.openDataInputStream();

			if (dis.readByte() != 0) {
				// Error
				statusText = dis.readUTF();
				return;
			}
			
			names = readStringArray(dis);
			// Set only after a good reply, so later slot loads from the list go over the network.
			useNetwork = true;
			
		} catch (Exception e) {
			statusText = midlet.strings[17];
		} finally {
			if (hc != null) {
				try {
					hc.close();
				} catch (IOException e) {
				}
			}
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Always returns one element, left null when the store is absent or its first record cannot be
	 * read.
	 */
	private String[] loadStoredNames() {
		String[] storedName = new String[1];
		RecordStore rs = null;
		byte[] headerData = null;
		try {
			rs = RecordStore.openRecordStore("Obrazky", false);
			headerData = rs.getRecord(1);
		} catch (Exception e) {
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException e) {
				}
			}
		}
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			bais = new ByteArrayInputStream(headerData);
			dis = new DataInputStream(bais);
			
			storedName[0] = dis.readUTF();
		} catch (Exception e) {
		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
			} catch (IOException e1) {
			}
			try {
				if (bais != null) {
					bais.close();
				}
			} catch (IOException e1) {
			}
		}
		return storedName;
	}
	
	/**
	 * Lists the bundled "/sez" names, with the cached slot's name appended last when one exists.
	 * For example, 3 built-in names plus a cached one give 4 entries, with the cached name at
	 * index 3. It also switches later loads to non-network mode.
	 */
	public String[] getAllNames() {
		String[] builtInNames = null;
		String[] storedName = null;
		useNetwork = false;
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(getClass().getResourceAsStream("/sez"));
			builtInNames = readStringArray(dis);
		} catch (Exception e) {
		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
			} catch (IOException e1) {
			}
		}
		
		final int builtInNamesLen = builtInNames.length;
		storedName = loadStoredNames();
		if (storedName[0] != null) {
		
			String[] newNames = new String[builtInNamesLen + storedName.length];
			System.arraycopy(builtInNames, 0, newNames, 0, builtInNamesLen);
			System.arraycopy(storedName, 0, newNames, builtInNamesLen, storedName.length);
			
			storedName = newNames;
		} else {
			
			final String newNames[] = new String[builtInNamesLen];
			System.arraycopy(builtInNames, 0, newNames, 0, builtInNamesLen);
			
			storedName = newNames;
		}
		
		return storedName;
	}
	
	/**
	 * paint reads thresholds and imageData directly, so it must not run again until a load refills
	 * them.
	 */
	public void clear() {
		slotName = null;
		imageData = null;
		thresholds = null;
		extraData = null;
		labelColors = null;
		labelOffsets = null;
		imagePositions = null;
		currentImage = null;
		names = null;
		icons = null;
	}
	
	public void configure(String slotName, boolean useNetwork) {
		this.slotName = slotName;
		this.useNetwork = useNetwork;
		firstRun = false;
	}
	
	/**
	 * Splits str into lines no wider than width pixels. A string that already fits comes back as a
	 * single element.
	 */
	private static String[] wrapText(String str, int width, Font font) {
		if (font.stringWidth(str) > width) {
			Vector splitVector = new Vector();
			int lastSpace = 0, based = 0;
			// break at the last space only if fewer characters than this would move to the next line
			int max = 7;
			int c = 0;

			int strLen = str.length();

			for (based = 0; based < strLen;) {
				if (font.substringWidth(str, based, strLen - c) < width) {
					splitVector.addElement(str.substring(based, strLen));
					break;
				}

				// This advances c while the text from based through c still fits, remembering the
				// last space seen, so c ends at the first character that does not fit.
				while (font.substringWidth(str, based, c + 1 - based) <= width) {
					if (++c < strLen && str.substring(c, c+1).equals(" ")) lastSpace = c;
				}

				if (lastSpace != c) {
					// For example, with c at 20 and the last space at 15, five characters would
					// move, so the line ends just after the space and c becomes 16.
					if (c - lastSpace < max) {
						c = lastSpace + 1;
					}
				}

				splitVector.addElement(str.substring(based, c));
				based = c;
				c++;
			}

			String[] strArr = new String[splitVector.size()];
			splitVector.copyInto(strArr);
			return strArr;
		} else {
			return new String[] { str };
		}
	}

	/**
	 * The position arguments are replaced by fixed values. The bubble is centred on x 64 and its
	 * bottom edge sits at y 121.
	 */
	private void drawBubble(Graphics g, int bubbleColor, int textColor, int bubbleX, int bubbleY, String text1, String text2) {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM);

		g.setFont(font);

		String[] words = wrapText(text1, 80, font);

		g.setColor(255, 255, 255);

		int w = 0;
		for (int i = 0; i < words.length; i++) {
			if (font.stringWidth(words[i]) > w) {
				w = font.stringWidth(words[i]);
			}
		}
		if (font.stringWidth(text2) > w) {
			w = font.stringWidth(text2);
		}

		int h = 0;

		// Each line takes the font height plus 3 pixels, plus 3 for the top inset. With a font
		// height of 15, two wrapped lines and text2 give 3*18+3 = 57.
		if (!text2.equals("")) h = (words.length + 1) * (font.getHeight() + 3) + 3;
			else h = words.length * (font.getHeight() + 3) + 3;

		int bubbleDiameter = 6;
		
		bubbleX = 128 >> 1;
		bubbleY = 127;
		
		// With a widest line of 70, bubbleX becomes 64 - 38 = 26. With h at 57, bubbleY becomes
		// 127 - 63 = 64.
		bubbleX -= (w + bubbleDiameter) >> 1;
		bubbleY -= h + bubbleDiameter;

		g.fillRoundRect(bubbleX, bubbleY, w + bubbleDiameter, h,
				bubbleDiameter, bubbleDiameter);
		
		g.setColor(0);
		
		int bubbleBorderSize = 3;
		bubbleX += bubbleBorderSize;
		bubbleY += bubbleBorderSize;
		
		int i;
		for (i = 0; i < words.length; i++) {
			g.drawString(words[i], bubbleX, bubbleY + i * (font.getHeight() + 3), Graphics.TOP | Graphics.LEFT);
		}
		if (!text2.equals("")) {
			g.drawString(text2, bubbleX, bubbleY + i * (font.getHeight() + 3), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Requires a loaded set, because thresholds and imageData are dereferenced without checks.
	 */
	public void paint(Graphics g, int score, String name, boolean showLabel) {
		Image bg = null;
		int i, picturesToDraw, count, bgw = 0, imgx = 0, imgy = 0;

		count = thresholds.length;

		// Determine how many images to paint
		for (picturesToDraw = 0; picturesToDraw < count; picturesToDraw++) {
			// Stops at the first threshold that score reaches. With {500, 200, 0} and score 250 it
			// stops at 1, which the increment below turns into image 2.
			if (score >= thresholds[picturesToDraw]) {
				break;
			}
		}

		// A score below every threshold ends the loop at count. It becomes count+1 and is then
		// capped at the last image.
		if (++picturesToDraw >= imageData.length) picturesToDraw = imageData.length - 1;

		// Paint the foreground
		if (mode == 0) {
			if (currentIndex != 1 || currentImage == null) {
				currentImage = decodeImage(imageData[1]);
				currentIndex = 1;
			}
			
			imgx = imagePositions[0];
			imgy = imagePositions[0];

			if (currentImage != null) {
				g.drawImage(currentImage, imgx, imgy, Graphics.TOP | Graphics.LEFT);
				bgw = currentImage.getWidth();
			}

			// Paint the overlay on top
			// Mode 0 draws image 1 as the base and images 2..picturesToDraw on top, each placed by
			// its own x,y byte pair in extraData.
			for (i = 2; i <= picturesToDraw; i++) {

				// Overlays are decoded again on every paint and are not cached.
				bg = decodeImage(imageData[i]);

				// Overlay x is measured back from the base image's right edge. bgw stays 0 if the
				// base did not decode.
				if (bg != null) g.drawImage(bg, imgx + extraData[(i - 2)*2] - bgw, imgy + extraData[(i - 2)*2 + 1], Graphics.TOP | Graphics.LEFT);
			}
		} else {
			if (currentIndex != picturesToDraw || currentImage == null) {
				currentImage = decodeImage(imageData[picturesToDraw]);
				currentIndex = picturesToDraw;
			}
			
			try {
				// For picturesToDraw 2 this reads entries 2 and 3. Missing entries leave the
				// picture at 0,0.
				imgx = imagePositions[(picturesToDraw - 1) * 2];
				imgy = imagePositions[(picturesToDraw - 1) * 2 + 1];
			} catch (Exception e) {
			}
			
			// Draw the picture
			if (currentImage != null) {
				g.drawImage(currentImage, imgx, imgy, Graphics.TOP | Graphics.LEFT);
				bgw = currentImage.getWidth();
			}
		}
		
		if (showLabel) {
			// An index beyond labelColors or labelOffsets skips the bubble without an error.
			try {
				if (mode == 0) {
					// Mode 0 always takes colours 2 and 3, and the label offset still follows the
					// chosen level.
					drawBubble(g, labelColors[2], labelColors[3], imgx + labelOffsets[picturesToDraw * 2], imgy + labelOffsets[picturesToDraw * 2 + 1], name, midlet.strings[9] + score);
				}
				else {
					drawBubble(g, labelColors[picturesToDraw * 2], labelColors[picturesToDraw * 2 + 1], imgx + labelOffsets[picturesToDraw * 2], imgy + labelOffsets[picturesToDraw * 2 + 1], name, midlet.strings[9] + score);
				}
			} catch (IndexOutOfBoundsException e) {
			}
		}
	}
}
