/*
 * Loads resources, grouped by numeric type and index, either from files in the jar or from records
 * in per-type RecordStores, and caches them in resources. Each resource has one flag byte in a
 * flat array indexed by resourceOffsets[type] + index. That array is the one Resources holds, so
 * flag changes show there too. start runs loadAllResources on a new thread, which shows a progress
 * form, loads flagged resources eagerly and reports the outcome to the midlet; the getters load
 * any other resource on first request.
 */
package unnamed;

import com.ixvovio.game.GameMIDletDRV;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ResourceLoader implements Runnable {

	/**
	 * Indexed by resource type to build jar paths; types 0 and 4 have no extension.
	 */
	public static final String EXTENSIONS[] = {
		null, ".png", ".mid", ".str", null, ".dat", ".plt"
	};

	/**
	 * Per-type cache, filled lazily; a row exists only for types with a positive count.
	 */
	public Object resources[][];
	/**
	 * Stores opened by scanRecordStore, kept open until loadAllResources closes them and nulls the
	 * array.
	 */
	public RecordStore stores[];
	public final int resourceCounts[] = Resources.resourceCounts;
	public final byte resourceFlags[] = Resources.resourceFlags;
	/**
	 * Start of each type's flags in resourceFlags; type 0 is skipped by every loop over types.
	 */
	public int resourceOffsets[];
	public int progress;
	/**
	 * Reset only once, before the first type, so all types share the limit of three passes.
	 */
	public int attempts;
	public Gauge progressGauge;
	public String loadingText;
	public String statusText;
	public GameMIDletDRV midlet;
	public Tickable listener;
	/**
	 * One-byte marker written over unusable records; scanRecordStore treats records of one byte or
	 * less as absent.
	 */
	public static final byte EMPTY_RECORD[] = {
		0
	};
	private byte buffer[];
	public String resourcePath;
	/**
	 * Each constructor sets it to the runtime class, and the static readResource uses it to find
	 * jar files, so readResource needs a loader built first.
	 */
	private static Class ownerClass;

	public ResourceLoader(GameMIDletDRV gameMidlet, Tickable tickable)
	{
		progress = 0;
		attempts = 0;
		progressGauge = null;
		loadingText = null;
		statusText = null;
		listener = null;
		buffer = null;
		resourcePath = null;
		midlet = gameMidlet;
		listener = tickable;
		ownerClass = getClass();
		int typeCount = resourceCounts.length;
		int offset = 0;
		resources = new Object[typeCount][];
		stores = new RecordStore[typeCount];
		resourceOffsets = new int[typeCount];
		// Offsets are running sums of the counts: counts 3, 0, 2 for types 1..3 give offsets 0, 3,
		// 3 and a total of 5.
		for (int type = 1; type < typeCount; type++)
		{
			int count = resourceCounts[type];
			if (count > 0)
				resources[type] = new Object[count];
			resourceOffsets[type] = offset;
			stores[type] = null;
			offset += count;
		}

		// slot 0 holds the total number of resources
		resourceOffsets[0] = offset;
	}

	/**
	 * Loading runs off the caller's thread, and its outcome arrives through midlet.onInitComplete.
	 */
	public void start()
	{
		(new Thread(this)).start();
	}

	private void loadAllResources()
		throws IOException, RecordStoreException
	{
		int offset = 0;
		showProgressForm("Initializing...");
		ByteArrayOutputStream requests = new ByteArrayOutputStream(64);
		try
		{
			attempts = 0;
			int typeCount = resourceCounts.length;
			for (int type = 1; type < typeCount; type++)
			{
				int count = resourceCounts[type];
				if (count < 1)
					continue;
				// Opens this type's store and sets flag 0x10 on indexes whose record already holds
				// data.
				scanRecordStore(type);
				// Repeats the pass while records are still missing, up to the shared attempt
				// limit.
				while (attempts < 3)
				{
					int missing = 0;
					int stored = 0;
					for (int index = 0; index < count; index++)
					{
						byte flags = resourceFlags[offset + index];
						// Bit 0x10 means the record store already has the data; bit 4 marks a
						// resource for loading during start-up, and bit 8 skips those already
						// loaded.
						if ((flags & 1) != 0)
						{
							if ((flags & 0x10) == 0)
							{
								// request a record that is not in the record store yet
								missing++;
								// Each request is four bytes: 0, type, index, index; write keeps
								// only the low eight bits of each value.
								requests.write(0);
								requests.write(type);
								requests.write(index);
								requests.write(index);
							} else
							if ((flags & 4) != 0 && (flags & 8) == 0)
							{
								loadResource(type, index);
								progressGauge.setValue(++progress);
								Thread.yield();
							}
						} else
						{
							// Bundled resources with bit 4 are loaded now. Every resource not in
							// the store advances the gauge, whether it was loaded or not.
							if ((flags & 2) != 0 && (flags & 4) != 0 && (flags & 8) == 0)
							{
								loadResource(type, index);
								// loadResource drops its failure: a bundled resource it left unloaded
								// fails the start-up.
								if ((resourceFlags[offset + index] & 8) == 0)
									throw new IOException("err res:" + type + "," + index);
							}
							progressGauge.setValue(++progress);
							Thread.yield();
						}
					}

					// processRecord returns how many requested records it stored, and the loop
					// ends once that covers every missing one.
					if (requests.size() > 0)
						stored = processRecord(type, requests.toByteArray());
					requests.reset();
					System.gc();
					if (stored >= missing)
						break;
					attempts++;
				}

				offset += count;
			}

			progressGauge = null;
		}
		finally
		{
			// Closes every store opened by scanRecordStore, even when loading throws; since stores
			// is null afterwards, scanRecordStore cannot run again.
			if (stores != null)
			{
				int storeCount = stores.length;
				for (int i = 1; i < storeCount; i++)
					closeStore(stores[i]);

			}
			stores = null;
		}
	}

	public int processRecord(int type, byte requests[])
		throws IOException, RecordStoreException
	{
		// Stores nothing and reports zero, so each pass that has a missing record counts as a
		// failed attempt.
		return 0;
	}

	public Image getImage(int id)
	{
		// The low 16 bits of id are the image index and the high bits go to variant; for example,
		// 0x20003 asks for index 3.
		return getImageAt(id & 0xffff, id >> 16);
	}

	public Image getImageAt(int index, int variant)
	{
		// Loads on first use. If loading fails, the slot stays null and null is returned.
		if (resources[1][index] == null)
			loadResource(1, index);
		return (Image)resources[1][index];
	}

	public byte[] getBytes(int type, int index)
	{
		if (resources[type][index] == null)
			loadResource(type, index);
		return (byte[])resources[type][index];
	}

	public DataInput getDataInput(int type, int index)
	{
		return new DataInputStream(new ByteArrayInputStream(getBytes(type, index)));
	}

	// Flag bits: 1 = from record store, 2 = bundled in the jar, 8 = loaded, 0x20 = keep raw bytes.
	public void loadResource(int type, int index)
	{
		try
		{
			int offset = resourceOffsets[type];
			byte flags = resourceFlags[offset + index];
			if ((flags & 8) != 0)
				return;
			// Records in the store come from readRecord, and anything else must be bundled or the
			// load fails.
			if ((flags & 1) != 0)
			{
				readRecord(type, index);
			} else
			{
				if ((flags & 2) == 0)
					throw new IOException("err res:" + type + "," + index);
				// Builds '/' + index + extension, an absolute jar path; type 1 index 7 gives
				// /7.png.
				StringBuffer path = new StringBuffer(8);
				path.append('/');
				path.append(index);
				path.append(EXTENSIONS[type]);
				int originalType = type;
				// Bit 0x20 sends any type to the default branch, so its raw bytes are cached under
				// the original type.
				if ((flags & 0x20) != 0)
					type = 0;
				switch (type)
				{
				case 1:
					resources[1][index] = Image.createImage(path.toString());
					break;

				case 3:
					// Type 3 caches nothing here but is still marked loaded below.
					break;

				default:
				{
					// Reads into the buffer field or a new 8192-byte array, so a file is cut at
					// the array's length, and keeps a copy of exactly the bytes read.
					byte data[] = buffer;
					if (data == null)
						data = new byte[8192];
					int size = readResource(path.toString(), data);
					byte copy[] = new byte[size];
					System.arraycopy(data, 0, copy, 0, size);
					resources[originalType][index] = copy;
					break;
				}
				}
			}
			// Reached only when nothing threw; since the catch discards the exception, callers
			// detect failure by this bit still being clear.
			resourceFlags[offset + index] |= 8;
		}
		catch (Exception exception) { }
	}

	public static int readResource(String path, byte data[])
		throws IOException
	{
		// A missing file gives a null stream, and the read below then throws.
		InputStream inputstream = ownerClass.getResourceAsStream(path);
		DataInputStream datainputstream = new DataInputStream(inputstream);
		int total = 0;
		int capacity = data.length;
		do
		{
			int read;
			// Stops at end of stream or when data is full, because a read of zero remaining bytes
			// returns zero.
			if ((read = datainputstream.read(data, total, capacity - total)) < 1)
				break;
			total += read;
		} while (true);
		inputstream.close();
		return total;
	}

	private void showProgressForm(String s)
	{
		// The gauge runs from 0 to the total resource count, starting at the current progress.
		Gauge gauge = new Gauge(null, false, resourceOffsets[0], progress);
		Image image = (Image)resources[1][1];
		// Shows image index 1 only when it is already cached or bundled in the jar.
		if (image == null && (resourceFlags[resourceOffsets[1] + 1] & 2) != 0)
			image = getImage(1);
		showForm(s, image, gauge);
		progressGauge = gauge;
	}

	public void clearResource(int type, int index)
	{
		int offset = resourceOffsets[type];
		resources[type][index] = null;
		// -9 is ~8, so this clears the loaded bit and the next getter reloads the resource.
		resourceFlags[offset + index] &= -9;
	}

	// Marks resources that already have a non-empty record in the store.
	public void scanRecordStore(int type)
		throws RecordStoreException
	{
		// Creates the store when it is absent and keeps it in stores so loadAllResources closes
		// it.
		if (stores[type] == null)
			stores[type] = RecordStore.openRecordStore(recordStoreName(type), true);
		RecordStore recordstore = stores[type];
		int numRecords = recordstore.getNumRecords();
		int offset = resourceOffsets[type];
		// Record IDs start at 1, so record i + 1 belongs to index i; records are expected at every
		// ID up to the record count.
		for (int i = 0; i < numRecords; i++)
			if (recordstore.getRecordSize(i + 1) > 1)
				resourceFlags[offset + i] |= 0x10;

	}

	public void readRecord(int type, int index)
		throws IOException, Exception, RecordStoreException
	{
		RecordStore recordstore = null;
		try
		{
			// Opens its own handle rather than using stores[type], and closes it in the finally
			// block.
			recordstore = RecordStore.openRecordStore(recordStoreName(type), false);
			byte record[] = recordstore.getRecord(index + 1);
			int originalType = type;
			if ((resourceFlags[resourceOffsets[type] + index] & 0x20) != 0)
				type = 0;
			switch (type)
			{
			case 3:
				break;

			case 1:
				resources[type][index] = Image.createImage(record, 0, record.length);
				break;

			default:
				resources[originalType][index] = record;
				break;
			}
		}
		catch (Exception exception)
		{
			// empty the broken record so it gets fetched again
			if (recordstore != null)
				recordstore.setRecord(index + 1, EMPTY_RECORD, 0, 1);
			// Rethrown so loadResource leaves the loaded bit clear.
			throw exception;
		}
		finally
		{
			closeStore(recordstore);
		}
	}

	public String recordStoreName(int type)
	{
		// For example, type 5 uses the store named res5.
		return "res" + type;
	}

	public void closeStore(RecordStore recordstore)
	{
		// Ignores null and any close failure so it can run inside finally blocks.
		if (recordstore != null)
			try
			{
				recordstore.closeRecordStore();
			}
			catch (Exception exception) { }
	}

	public void run()
	{
		try
		{
			// Any load failure reports status 2, and success reports 0.
			loadAllResources();
			// Both reports are made on the loader thread.
			midlet.onInitComplete(0, null);
		}
		catch (Exception exception)
		{
			midlet.onInitComplete(2, null);
		}
	}

	public void showForm(String s, Image image, Gauge gauge)
	{
		// Replaces the current screen with the image centered on its own line, then the text, then
		// the gauge if one is given.
		Form form = new Form(null);
		if (image != null)
			form.append(new ImageItem(null, image, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE
					| ImageItem.LAYOUT_NEWLINE_AFTER, null));
		form.append(s);
		if (gauge != null)
			form.append(gauge);
		Display.getDisplay(midlet).setCurrent(form);
	}

}
