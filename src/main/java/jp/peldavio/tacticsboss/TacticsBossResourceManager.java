/*
 * Loads named images and text in the background and reports each result through a callback.
 * addItem queues an item as waiting. The polling thread started by start() scans the shared list
 * about every 130 ms and gives waiting items their own loader threads while fewer than five are
 * loading. Each loader reads an app resource or an http(s) URL into bytes, and onItemDataLoaded
 * turns them into a Bitmap or String, sets the final status and posts the item's callback to the
 * Handler. exit() ends the polling loop, and ResourceItem.release() frees an item's image and asks
 * its loader to stop.
 */
package jp.peldavio.tacticsboss;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TacticsBossResourceManager implements Runnable
{
	private TacticsBossMainActivity _activity;
	private List<ResourceItem> _item_list;
	private List<ResourceItem> _loading_list;
	private volatile boolean _exit_switch;
	private Thread _load_thread;
	Handler _handler;
	
	public TacticsBossResourceManager(TacticsBossMainActivity in_activity, Handler in_handler)
	{
		_activity = in_activity;
		_handler = in_handler;
		// A copy-on-write list lets the polling and loader threads iterate while other threads
		// call addItem, without a ConcurrentModificationException; each iteration walks a snapshot
		// taken when it began.
		_item_list = new CopyOnWriteArrayList<ResourceItem>();
		_exit_switch = false;
	}
	
	public void start()
	{
		_load_thread = new Thread(this);
		_load_thread.start();
	}
	
	public void exit()
	{
		// The flag is volatile, so the polling loop sees it at its next check; the join waits at
		// most 200 ms, and loader threads already running are not stopped by it.
		_exit_switch = true;
		if(_load_thread != null) {
			try { _load_thread.join(200); } catch(Exception e){}
		}
	}
	
	public void addItem(String in_name, String in_uri, int in_type, ResourceUserInterface user)
	{
		ResourceItem i = new ResourceItem(); 
		i.Name = in_name;
		i.URI = in_uri;
		i.Type = in_type;
		// New items start as waiting and are picked up on a later polling pass; names are not
		// checked for duplicates, and the lookups by name return the first match.
		i.Status = ResourceItem.RESOURCE_STATUS_WAIT_FOR_LOAD;
		i._user = user;
		_item_list.add(i);
	}
	
	public int getItemStatus(String item_name)
	{
		// A null or unknown name gives RESOURCE_STATUS_NONE rather than any status that addItem or
		// a loader assigns.
		int ret_status = ResourceItem.RESOURCE_STATUS_NONE;
		ResourceItem item = getItemByName(item_name);
		if(item != null) {
			ret_status = item.Status;
		}
		return ret_status;
	}
	
	/**
	 * One request (name, URI, type), its result in Text or Image, and its status, which goes from
	 * WAIT_FOR_LOAD to LOADING in startLoadItem, then to LOADED or LOAD_ERROR in onItemDataLoaded,
	 * or to RELEASED through release().
	 */
	public class ResourceItem
	{
		public static final int RESOURCE_TYPE_NONE = 0;
		public static final int RESOURCE_TYPE_IMAGE = 1;
		public static final int RESOURCE_TYPE_TEXT = 2;
		
		public static final int RESOURCE_STATUS_NONE = 0;
		public static final int RESOURCE_STATUS_WAIT_FOR_LOAD = 1;
		public static final int RESOURCE_STATUS_LOADING = 2;
		public static final int RESOURCE_STATUS_LOADED = 3;
		public static final int RESOURCE_STATUS_RELEASED = 4;
		public static final int RESOURCE_STATUS_LOAD_ERROR = -1;
		
		public String Name;
		public String URI;
		public int Type;
		public String Text;
		public Bitmap Image;
		public Thread LoadThread;
		public int Status;
		
		private ResourceUserInterface _user;
		/**
		 * Read by the loader's read loop before each read; release() sets it so reading stops
		 * early.
		 */
		private volatile boolean _item_exit_switch;
		
		public ResourceItem()
		{
			_item_exit_switch = false;
		}
		
		public void release()
		{
			Status = RESOURCE_STATUS_RELEASED;
			if(this.Image != null) {
				this.Image.recycle();
				this.Image = null;
			}
			
			// The join gives the loader at most 60 ms to leave its read loop after seeing the
			// flag.
			_item_exit_switch = true;
			if(LoadThread != null) {
				try {LoadThread.join(60);}catch(Exception e){}
				LoadThread = null;
			}
		}
	}
	
	/**
	 * Linear scan for the first item whose Name equals the argument; a null name or no match gives
	 * null.
	 */
	public ResourceItem getItemByName(String name)
	{
		ResourceItem ret_item = null;
		if(name != null) {
			for(ResourceItem item : _item_list) {
				if(item != null && name.equals(item.Name)) {
					ret_item = item;
					break;
				}
			}
		}
		return ret_item;
	}
	
	@Override
	public void run()
	{
		while(_exit_switch == false) {
			// Each pass first counts items already loading, then starts waiting items in list
			// order until the count reaches five: with 3 loading and 4 waiting, the first 2
			// waiting items start and the other 2 wait for a later pass.
			int loading_item_num = 0;
			ResourceItem item = null;
			for(ResourceItem i : _item_list) {
				if(i != null) {
					item = i;
					switch(item.Status) {
					case ResourceItem.RESOURCE_STATUS_LOADING: loading_item_num++; break;
					}
				}
			}

			// at most 5 items are loaded at the same time
			if(_exit_switch == false && loading_item_num < 5) {
				for(ResourceItem i : _item_list) {
					if(i != null && i.Status == ResourceItem.RESOURCE_STATUS_WAIT_FOR_LOAD && loading_item_num < 5) {
						startLoadItem(i);
						loading_item_num++;
					}
				}
			}

			// This sleep sets how soon newly added items and an exit() request are noticed.
			try {Thread.sleep(130);} catch(Exception e){}
		}
	}
	
	/**
	 * The status becomes LOADING before the thread starts, so the next polling pass counts the
	 * item and does not start it a second time; an item with a null URI stays waiting.
	 */
	private synchronized void startLoadItem(final ResourceItem item)
	{
		if(item != null && item.URI != null) {
			item.Status = ResourceItem.RESOURCE_STATUS_LOADING;
			Thread load_thread = new Thread(new Runnable() {
				@Override
				public void run() {
					byte[] resource_data = null; 
					InputStream resource_stream = null;
					
					TacticsBossMainActivity activity = TacticsBossMainActivity.instance;

					if(item.URI.startsWith("resource://")) {
						String resource_name = item.URI.substring(11);
						String type_name = null;
						if(item.Type == ResourceItem.RESOURCE_TYPE_IMAGE) {
							type_name = "drawable"; 
						}
						int resource_id = activity.getResources().getIdentifier(resource_name, type_name, activity.getPackageName());
						resource_stream = activity.getResources().openRawResource(resource_id);
					}
					
					// An exception while building the URL or getting the input stream leaves
					// resource_stream null, which reaches onItemDataLoaded as null data and ends
					// as LOAD_ERROR; reads time out after 1800 ms.
					if(item.URI.startsWith("https://") || item.URI.startsWith("http://")) {
						URL url = null;
						try {url = new URL(item.URI);}catch(Exception e){}
						HttpURLConnection http = null;
						if(url != null) {
							try {
								 http = (HttpURLConnection)url.openConnection();
								 http.setRequestMethod("GET");
								 http.setReadTimeout(1800);
								 http.connect();
							} catch(Exception e){resource_stream = null;}
						}
						
						if(http != null) {
							resource_stream = null; 
							try {resource_stream = http.getInputStream();} catch(Exception e){}
						}
					}

					if(resource_stream != null) {
						ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
						// The whole resource is collected in memory in 512-byte chunks before it
						// is decoded.
						byte[] buf = new byte[512];
						
						// Reads until end of stream, a read error or release() of the item; a read
						// error discards a text's bytes (an image decodes what came), a release()
						// still hands the partial bytes on.
						boolean read_failed = false;
						while(item._item_exit_switch == false) {
							int size = -1;
							try {size = resource_stream.read(buf);}catch(Exception e){read_failed = true;}
							if(size > 0) {
								try {bos.write(buf, 0, size);} catch(Exception e){}
							} else {
								break;
							}
						}

						try {bos.close();} catch(Exception e){}
						resource_data = (read_failed && item.Type == ResourceItem.RESOURCE_TYPE_TEXT) ? null : bos.toByteArray();
						
						try {resource_stream.close();} catch(Exception e){}
					}
					
					// Runs on the loader thread for success and failure alike, including when no
					// stream was opened.
					onItemDataLoaded(item, resource_data);
				}
			});
			item.LoadThread = load_thread;
			item.LoadThread.start();
		}
	}
	
	private void onItemDataLoaded(ResourceItem item, byte[] data)
	{
		if(item != null) {
			item.LoadThread = null;
			// Failure is assumed first and replaced by LOADED only when decoding succeeds, so null
			// data, an undecodable image or an unknown type all end as LOAD_ERROR.
			item.Status = ResourceItem.RESOURCE_STATUS_LOAD_ERROR;
			if(data != null) {
				switch(item.Type) {
				case ResourceItem.RESOURCE_TYPE_IMAGE: 
					Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
					if(image != null) {
						item.Image = image;
						item.Status = ResourceItem.RESOURCE_STATUS_LOADED;
					}
					break;
				case ResourceItem.RESOURCE_TYPE_TEXT: 
					// The bytes are decoded with the platform default charset.
					String str = new String(data); 
					if(str != null) {
						item.Text = str;
						item.Status = ResourceItem.RESOURCE_STATUS_LOADED;
					}
					break;
				}
			}
			
			if(item._user != null) {
				// Posting makes onResourceLoadDone run on the Handler's thread instead of the
				// loader thread.
				_handler.post(new Runnable() {
					@Override
					public void run() {
						item._user.onResourceLoadDone(item);
					}});
			}
		}
	}
	
	/**
	 * True only for LOADED; waiting, loading, failed, released and unknown items all give false.
	 */
	public boolean isLoadedItem(String item_name)
	{
		boolean ret = false;
		ResourceItem item = getItem(item_name);
		if(item != null) {
			if(item.Status == ResourceItem.RESOURCE_STATUS_LOADED) {
				ret = true;
			}
		}
		return ret;
	}
	
	public ResourceItem getItem(String item_name)
	{
		ResourceItem rs = null;
		if(item_name != null) {
			for(ResourceItem item : _item_list) {
				if(item != null && item_name.equals(item.Name)) {
					rs = item;
					break;
				}
			}	
		}
		return rs;
	}
	
	/**
	 * Called after every load attempt, so the receiver must check item.Status, since failures
	 * reach it too.
	 */
	public interface ResourceUserInterface
	{
		public void onResourceLoadDone(ResourceItem item);
	}
}
