/*
 * Corrects GNSS positions with yearly mesh tables. convertZipToBin turns a zipped text table into
 * a sorted file of 16-byte records, and getInstance builds one shared manager that loads the
 * descriptor list and opens the file active now. For each fix, prepareLookup calls lookupPoint,
 * which loads the four corner records of the surrounding cell through findRecord and blends them
 * with interpolate. The cell bounds, corners and open file are shared state, and openMesh resets
 * them when it switches files.
 */
package app.layers;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.config.TrackLogger;
import app.gnss.GnssDataParser;
import app.gnss.NavState;
import util.NumberParser;

public final class MeshTileManager {
	public double lonMin;
	public double lonMax;
	public double latMin;
	public double latMax;
	public Context context;
	public int count;
	public RandomAccessFile file;
	public byte[] readBuf;
	public NavState viewport;
	public DatumCorrection[] corners;
	public DatumCorrection cachedPoint;
	public DatumCorrection currentCorrection;
	public MeshDescriptorList descriptors;
	public MeshDescriptor activeItem;

	public static MeshTileManager instance;

	public ByteBuffer byteBuffer;

	/**
	 * Reads only the first zip entry. Its name must contain a year starting with 20 after its
	 * first character, and that year is only checked to be at least 2000.
	 */
	public static void convertZipToBin(String zipPath, String binPath, TaskCallback taskCallback) throws IOException {
		ZipFile zipFile = new ZipFile(zipPath);
		ZipEntry zipEntry = zipFile.entries().nextElement();
		String entryName = zipEntry.getName();
		int year = 0;
		int idx = entryName.indexOf("20");
		if (idx > 0) {
			year = NumberParser.parseInt(entryName.substring(idx, idx + 4));
		}
		if (year < 2000) {
			throw new IOException("Invalid file version");
		}

		int fileSize = (int) zipEntry.getSize();
		int numRead = 0;
		InputStream zipInputStream = zipFile.getInputStream(zipEntry);
		InputStreamReader reader = new InputStreamReader(zipInputStream);
		BufferedReader buffer = new BufferedReader(reader);
		// skip the 16 header lines
		for (int i = 0; i < 16; i++) {
			String line = buffer.readLine();
			if (line == null) {
				throw new IOException("Invalid file format");
			}
			numRead += line.length() + 2;
		}

		byte[] temp = new byte[4 * 5];
		ArrayList<DatumCorrection> corrections = new ArrayList<>();
		ByteBuffer lineBuf = ByteBuffer.wrap(temp);
		lineBuf.order(ByteOrder.LITTLE_ENDIAN);
		String line;
		while ((line = buffer.readLine()) != null) {
			numRead += line.length()+2;
			// collapse repeated spaces before splitting into columns
			while (true) {
				String substituted = line.replace("  ", " ");
				if (substituted.equals(line)) {
					String[] parts = substituted.split(" ");
					// Only lines that split into exactly four columns become records. A line with
					// a leading space yields an empty first column and five parts, so it is
					// skipped.
					if (parts.length == 4) {
						((Buffer) lineBuf).position(0);
						DatumCorrection d = new DatumCorrection();
						d.datumType = NumberParser.parseInt(parts[0]);
						// Offsets are stored as integer hundred-thousandths, truncated toward
						// zero: 0.123456 becomes 12345.
						d.latOffset = (int) (NumberParser.parseDouble(parts[1]) * 100000.0);
						d.lonOffset = (int) (NumberParser.parseDouble(parts[2]) * 100000.0);
						d.heightOffset = (int) (NumberParser.parseDouble(parts[3]) * 100000.0);
						corrections.add(d);
						if(taskCallback != null) taskCallback.onProgress(fileSize, numRead);
					}
					break;
				}
				line = substituted;
			}
		}
		zipInputStream.close();
		zipFile.close();

		// Sorting by code is what lets findRecord binary-search the written file.
		Collections.sort(corrections, (a, b) -> Integer.compare(a.datumType, b.datumType));
		OutputStream out = new FileOutputStream(binPath);
		for (int i = 0; i < corrections.size(); i++) {
			((Buffer) lineBuf).position(0);
			DatumCorrection correction = corrections.get(i);
			lineBuf.putInt(correction.datumType);
			lineBuf.putInt((int) correction.latOffset);
			lineBuf.putInt((int) correction.lonOffset);
			lineBuf.putInt((int) correction.heightOffset);
			// Each record is four little-endian ints: the code, then the three offsets. The last 4
			// bytes of the 20-byte buffer are never written.
			out.write(lineBuf.array(), 0, 4 * 4);
		}
		out.close();
	}

	public static String getCurrentFileName(Context context) {
		MeshTileManager man = getInstance(context);
		long whenMillis = new Date().getTime();
		MeshDescriptor layer = null;
		// Scans from the end, so when windows overlap the last active descriptor wins. If no
		// descriptor is active, the result is an empty string.
		for (int i = man.descriptors.size() - 1; i >= 0; --i) {
			layer = (MeshDescriptor) man.descriptors.get(i);
			if (layer.isActiveAt(whenMillis)) {
				break;
			}
			layer = null;
		}
		return layer != null ? NumberParser.getFileTitle(layer.getFilePath(context)) + ".bin" : "";
	}

	/**
	 * Creates the shared manager on the first call only; later calls ignore context. Without a
	 * context, or when loading the XML throws, the built-in defaults are used, and then the
	 * descriptor active now is opened.
	 */
	public static MeshTileManager getInstance(Context context) {
		if (instance == null) {
			MeshTileManager man = new MeshTileManager();
			man.lonMin = man.lonMax = man.latMin = man.latMax = 0.0;
			man.activeItem = null;
			man.cachedPoint = man.currentCorrection = null;
			man.descriptors = new MeshDescriptorList(0);
			man.file = null;
			man.count = 0;
			man.viewport = null;
			try {
				man.context = context;
				if (man.context != null) {
					String xmlPath = TrackLogger.getLogDirectory(context) + "SmdParaDesc.xml";
					man.descriptors.clear();
					if (!xmlPath.equals("")) {
						man.descriptors.loadXml(xmlPath);
					}
				}
				else {
					man.descriptors.loadDefaults();
				}
			}
			catch (Exception ignored) {
				man.descriptors.loadDefaults();
			}

			instance = man;
			MeshDescriptor item = null;
			long whenMillis = new Date().getTime();
			for (int i = man.descriptors.size() - 1; i >= 0; --i) {
				item = (MeshDescriptor) man.descriptors.get(i);
				if (item.isActiveAt(whenMillis)) {
					break;
				}
				item = null;
			}
			man.openMesh(item);
		}
		return instance;
	}

	/**
	 * Bilinear blend in which corner 0 lies at the cell minimum, corner 1 one step along dy,
	 * corner 2 one step along dx and corner 3 at both. With dx 0.5 and dy 0, the result is the
	 * mean of corners 0 and 2.
	 */
	public final void interpolate(DatumCorrection result, double dx, double dy) {
		DatumCorrection[] c = corners;
		double a0 = c[0].latOffset, a1 = c[1].latOffset, a2 = c[2].latOffset, a3 = c[3].latOffset;
		double b0 = c[0].lonOffset, b1 = c[1].lonOffset, b2 = c[2].lonOffset, b3 = c[3].lonOffset;
		double c0 = c[0].heightOffset, c1 = c[1].heightOffset, c2 = c[2].heightOffset, c3 = c[3].heightOffset;
		double idx=1-dx, idy=1-dy;
		result.latOffset = a0*idx*idy + a1*idx*dy + a2*dx*idy + a3*dx*dy;
		result.lonOffset = b0*idx*idy + b1*idx*dy + b2*dx*idy + b3*dx*dy;
		result.heightOffset = c0*idx*idy + c1*idx*dy + c2*dx*idy + c3*dx*dy;
	}

	public final void prepareLookup(NavState nav, GnssDataParser gnss) {
		// bits 5-6 of the flags override the default correction mode
		int b = gnss.datumFlags != 0 ? (gnss.datumFlags >> 5) & 0x03 : 0;
		// Flag value 2 selects mode 1 (relative to a reference point), 3 selects mode 0 (no
		// correction) and 1 selects mode 2 (absolute correction).
		byte format = b > 0 ?
				b == 2 ? 1 :
						b == 3 ? 0 :
								b == 1 ? 2 :
										gnss.datumDefault
				: gnss.datumDefault;

		if (format == 1) {
			if(nav != null && nav.hasLastPosition && gnss.isDgps()) {
				// The reference point is looked up again only when nav moved since the last call
				// or none is cached. A failed lookup leaves no reference.
				if (!nav.isSamePosition(viewport) || cachedPoint == null) {
					if (cachedPoint == null) {
						cachedPoint = new DatumCorrection();
					}
					if (!this.lookupPoint(nav.geodetic[0], nav.geodetic[1], gnss.fixTimeMillis, cachedPoint)) {
						cachedPoint = null;
					}
				}
			}
			else {
				cachedPoint = null;
			}
			viewport = nav;
		}
		else {
			cachedPoint = null;
		}
		// Without a reference point, a non-DGPS fix falls back to the absolute correction.
		if (cachedPoint == null && !gnss.isDgps()) {
			format = 2;
		}

		if (currentCorrection == null) {
			currentCorrection = new DatumCorrection();
		}

		b = 0;
		if (format != 0 && this.lookupPoint(gnss.latitude, gnss.longitude, gnss.fixTimeMillis, currentCorrection)) {
			if (cachedPoint != null || format == 2) {
				// correction relative to the reference point when one is cached
				if (cachedPoint != null) {
					currentCorrection.latOffset -= cachedPoint.latOffset;
					currentCorrection.lonOffset -= cachedPoint.lonOffset;
					currentCorrection.heightOffset -= cachedPoint.heightOffset;
				}
				gnss.latitude = currentCorrection.correctLatitude(gnss.latitude);
				gnss.longitude = currentCorrection.correctLongitude(gnss.longitude);
				gnss.altitude -= currentCorrection.heightOffset / 100000.0;
				gnss.ellipsoidHeight -= currentCorrection.heightOffset / 100000.0;
				b = 3;
			}
			else {
				// A mode 1 lookup without a reference point reports 2, and any other unapplied
				// mode reports 1.
				b = format == 1 ? 2 : 1;
			}
		}

		if (b > 0) {
			// 0xff1f clears only bits 5 to 7, and then the outcome 1 to 3 goes into bits 5-6; with
			// b equal to 3 the flags gain 0x60.
			gnss.datumFlags &= 0xff1f;
			gnss.datumFlags |= (b << 5) & 0xff;
		}
	}

	/**
	 * The lon parameter selects a 1/24-degree column and lat a 1/16-degree row. The active
	 * descriptor is reused while it covers whenMillis; otherwise the last descriptor active at
	 * that time is opened, and false means no mesh covers that time. Corner records are read again
	 * only when the point leaves the cached cell.
	 */
	public final synchronized boolean lookupPoint(double lon, double lat, long whenMillis, DatumCorrection result) {
		MeshDescriptor desc = activeItem != null && activeItem.isActiveAt(whenMillis) ?
				activeItem : null;
		if(desc == null) {
			for (int i = descriptors.size() - 1; i >= 0; --i) {
				desc = (MeshDescriptor) descriptors.get(i);
				if (desc.isActiveAt(whenMillis)) {
					break;
				}
				desc = null;
			}
			openMesh(desc);
			desc = activeItem;
			if (desc == null || !desc.isActiveAt(whenMillis)) {
				return false;
			}
		}
		if (lat < latMin || lat >= latMax || lon < lonMin || lon >= lonMax) {
			// the point left the cached cell: load the records of its four corners
			result.latOffset = result.lonOffset = result.heightOffset = 0.0;
			for (int i=0; i < 4; i++) {
				int latStep = (i == 2 || i == 3) ? 1 : 0;
				double LON = (int)lon;
				int lonStep = (i == 1 || i == 3) ? 1 : 0;
				// For example, lon 35.5 gives column index (int)(0.5 × 24) = 12, so lon_ is 35.5
				// for step 0 and about 35.5417 for step 1.
				double lon_ = ((int) ((lon - LON) * 360.0 / 15.0) + lonStep) * 15 / 360.0 + LON;
				if (i == 0) {
					this.lonMin = lon_;
				}
				else if (i == 3) {
					this.lonMax = lon_;
				}

				double LAT = (int)lat;
				double lat_ = ((int) ((lat - LAT) * 3600.0 / 225.0) + latStep) * 225 / 3600.0 + LAT;
				if (i == 0) {
					this.latMin = lat_;
				}
				else if (i == 3) {
					this.latMax = lat_;
				}

				// grid code of the corner, built from its coarse and fine cell indices
				int bandCode = (int) (15.0 * lon_ / 10.0);
				int zoneCode = (int) (lat_ - 100.0);
				double zoneBase = zoneCode + 100;
				double subBand = (int) (lon_ * 12.0 - bandCode * 8);
				double subZone = (int) (lat_ * 8.0 - zoneBase * 8.0);
				int code = (int) ((lon_ * 10.0 - (subBand / 12.0 + bandCode * 2.0 / 3.0) * 10.0) * 12.0 + 1e-10) * 10
						+ (int) ((lat_ * 10.0 - (subZone * 0.125 + zoneBase) * 10.0) * 8.0 + 1e-10)
						+ ((int) subZone * 100 + (int) subBand * 1000 + (bandCode * 100 + zoneCode) * 10000);

				String.format("Mesh %d lat=%.7f lon=%.7f %d", i, lon_, lat_, code);
				// A single missing corner record clears the cell bounds, so the next call reloads
				// the corners, and this lookup fails.
				if (findRecord(code, corners[i]) == null) {
					this.lonMin = this.lonMax = this.latMin = this.latMax = 0.0;
					return false;
				}
			}
		}

		// dx comes from lat and dy from lon, matching the corner order in which latStep moves
		// corners 2 and 3.
		interpolate(result, (lat - latMin) / (latMax - latMin), (lon - lonMin)/(lonMax - lonMin));
		return true;
	}

	/**
	 * Returns resultBuf filled from the matching record, or null when the key is absent, no file
	 * is open or a read fails. The search stops when the next midpoint repeats; for example, with
	 * count 1 and a non-matching key it ends after one read.
	 */
	public final DatumCorrection findRecord(int key, DatumCorrection resultBuf) {
		DatumCorrection d = null;
		if (file != null) {
			// binary search over the 16-byte records, sorted by code
			int low = 0, high = count, mid = high / 2;
			while (low != high) {
				try {
					file.seek(mid * 4 * 4);
					file.read(readBuf, 0, 4 * 4);
				}
				catch (IOException ex) {
					ex.printStackTrace();
					break;
				}
				((Buffer) byteBuffer).position(0);
				int val = byteBuffer.getInt();
				if (val == key) {
					d = resultBuf;
					resultBuf.datumType = val;
					resultBuf.latOffset = byteBuffer.getInt();
					resultBuf.lonOffset = byteBuffer.getInt();
					resultBuf.heightOffset = byteBuffer.getInt();
					break;
				}
				if (val >= key) {
					if (val > key) {
						high = mid;
					}
				}
				else {
					low = mid;

				}
				int newPos = low + (high - low) / 2;
				if (newPos == mid) {
					break;
				}
				mid = newPos;
			}
		}
		return d;
	}

	/**
	 * Closes any open file, then opens the file for item with fresh corners and a 16-byte
	 * little-endian read buffer, and sets count to the file length over 16. Clearing the cell
	 * bounds forces lookupPoint to reload the corners. A null item or a failed open leaves
	 * activeItem null.
	 */
	public final void openMesh(MeshDescriptor item) {
		if (item != null) try {
			if (file != null) try {
				file.close();
			} catch (IOException ignored) {
			}
			activeItem = null;
			lonMin = lonMax = latMin = latMax = 0.0;
			file = new RandomAccessFile(item.getFilePath(context), "r");
			corners = new DatumCorrection[4];
			for (int i = 0; i < 4; i++) {
				corners[i] = new DatumCorrection();
			}
			readBuf = new byte[16];
			byteBuffer = ByteBuffer.wrap(readBuf);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			try {
				count = (int) (file.length() / (4 * 4));
				activeItem = item;
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		activeItem = null;
	}

}
