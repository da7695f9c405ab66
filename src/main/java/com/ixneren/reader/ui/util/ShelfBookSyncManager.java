/*
 * Puts a book on the shelf, or refreshes its shelf entry, and then starts its chapter download,
 * all on a dedicated HandlerThread. syncBook replaces any running worker, binds a new SyncHandler
 * to that thread's looper and posts MSG_SYNC_BOOK. The handler updates the shelf, then posts
 * MSG_START_DOWNLOAD to itself, so the download step runs afterwards on the same thread. stop
 * quits the worker, and queued messages are dropped.
 */
package com.ixneren.reader.ui.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.ixneren.reader.util.BitmapUtil;
import com.ixneren.reader.util.VolumeManager;
import com.ixneren.readerapi.content.ChapterDownloadManager;
import com.ixneren.readerapi.content.DownloadTask;
import com.ixneren.readerapi.db.CacheDatabase;
import com.ixneren.readerapi.db.ShelfBookDao;
import com.ixneren.readerapi.entity.Chapter;
import com.ixneren.readerapi.entity.ShelfBook;
import com.ixneren.readerapi.entity.Volume;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.library.M17kPlainTxtBook;

public class ShelfBookSyncManager {

	private static ShelfBookSyncManager instance;
	private HandlerThread workerThread;
	private SyncHandler handler;

	/**
	 * Created on the first call and reused after that.
	 */
	public static ShelfBookSyncManager getInstance() {
		if (instance == null) {
			instance = new ShelfBookSyncManager();
		}
		
		return instance;
	}

	public void syncBook(final ShelfBook shelfBook) {

		// Quitting the old worker discards its queued messages, so a sync still waiting to
		// download for an earlier book does not go ahead.
		if (workerThread != null && workerThread.isAlive()) {
			workerThread.quit();
		}
		workerThread = null;

		workerThread = new HandlerThread("sync_js_download_data_work", 1);
		workerThread.start();
		// getLooper waits until the new thread's looper exists, so the handler can be built right
		// after start.
		handler = new SyncHandler(workerThread.getLooper(), shelfBook, this);
		
		Message msg = Message.obtain();
		msg.what = MSG_SYNC_BOOK;
		handler.sendMessage(msg);
	}

	private class SyncHandler extends Handler {
		/**
		 * When the manager has been collected, handleMessage returns without doing anything.
		 */
		private WeakReference<ShelfBookSyncManager> ownerRef;
		private ShelfBook book;

		public SyncHandler(Looper looper, ShelfBook book, ShelfBookSyncManager manager) {
			super(looper);

			ownerRef = new WeakReference<ShelfBookSyncManager>(manager);
			this.book = book;
		}

		@Override
		public void handleMessage(Message msg) {
			if (ownerRef == null || ownerRef.get() == null) {
				return;
			}

			switch (msg.what) {
			case MSG_SYNC_BOOK:
				if(book != null) {
					
					ShelfBookDao db = CacheDatabase.getShelfBookDao();
					ShelfBookManager shelfBookManager = ShelfBookManager.getInstance();
					ShelfBook storedBook = db.getBook(book.getBookId());
					// A stored book that is no longer in the shelf gets no update here; it still
					// goes on to the reload and the download.
					if(storedBook != null) {
						if(db.isInShelf(storedBook.getBookId())) {
							List<ShelfBook> setTopBooks = new ArrayList<>();
							storedBook.setLastReadTime(System.currentTimeMillis());
							setTopBooks.add(storedBook);
							// Moving to the empty group id takes the book out of its group, and it
							// gets the current time as its last read time.
							shelfBookManager.moveToGroup(setTopBooks, "");
							BitmapUtil.clearGroupCover(storedBook.getGroupId());
							FBReaderApp reader = (FBReaderApp) FBReaderApp.Instance();
							// When the open reader is showing the same book id, its ShelfBook copy
							// also gets the empty group id, so it matches the database.
							if(null != reader && null != reader.Model){
								if (reader.Model.Book instanceof M17kPlainTxtBook){
									M17kPlainTxtBook m17kPlainTxtBook = (M17kPlainTxtBook) reader.Model.Book;
									if(m17kPlainTxtBook != null) {
										ShelfBook shelfBook = m17kPlainTxtBook.getShelfBook();
										if(shelfBook != null && storedBook.getBookId().equals(shelfBook.getBookId())) {
											shelfBook.setGroupId("");
										}
									}
								}
							}
						}
					} else {
						book.setLastReadTime(System.currentTimeMillis());
						book.setGroupId("");
						shelfBookManager.addBook(book);
					}
					// The download message is queued only after the shelf reload, on the same
					// handler, so it runs after the sync finishes.
					shelfBookManager.loadBooks(false);
					Message m = Message.obtain();
					m.what = MSG_START_DOWNLOAD;
	                sendMessage(m);
				}
				break;
			case MSG_START_DOWNLOAD:
				Context context = GlobalApp.getInstance();
				Intent downloadIntent = new Intent(context, ChapterDownloadManager.class);
				downloadIntent.putExtra(ChapterDownloadManager.EXTRA_ACTION, ChapterDownloadManager.ACTION_DOWNLOAD);
				// Uses the book captured for the sync; this message is only posted after book was
				// checked as non-null.
				DownloadTask task = new DownloadTask(book.getBookId(), book.getBookName());
				ArrayList<Chapter> needDownloadChapters = task.getNeedDownloadChapters();
				// If the task has no chapters listed, it falls back to all chapters of every
				// volume; with no volumes, the task goes out unchanged.
				if(needDownloadChapters == null || needDownloadChapters.isEmpty()){
					List<Volume> volumes = VolumeManager.getInstance().getVolumes(task.getBookId());
					ArrayList<Chapter> chapters = new ArrayList<>();
					if(volumes != null && !volumes.isEmpty()){
						chapters.clear();
						for (Volume volume : volumes) {
							chapters.addAll(volume.getChapters());
						}
						task.setNeedDownloadChapters(chapters);
					}
				}
				downloadIntent.putExtra(ChapterDownloadManager.EXTRA_TASK, task);
				context.startService(downloadIntent);
				
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * Message codes shared by syncBook and SyncHandler.
	 */
	private static final int MSG_SYNC_BOOK = 0x100;
	public static final int MSG_START_DOWNLOAD = 0x200;
	
	public void stop() {
		if (workerThread != null) {
			workerThread.quit();
		}
		// Only the thread reference is cleared; the last handler stays, and it can no longer run
		// once its looper has quit.
		workerThread = null;
	}
	
}
