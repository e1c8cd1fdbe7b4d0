/*
 * Plans and runs a recursive copy, move or delete of a file or directory tree and posts progress
 * through EV.post. A factory returns null when the source does not exist. runStat must run first:
 * it builds the FileNode tree in mRoot and counts files, directories and bytes. runOp then walks
 * that tree, copying for COPY or MOVE and deleting for MOVE or DELETE. cancel may be called from
 * another thread; it sets a flag that every node checks, and on a COPY it may pick REVERT so that
 * runOp removes what it created.
 */
package com.obnomex.util;

import com.obnomex.events.EV;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileOp  {
	
	public enum TYPE {
		STAT,		
		COPY,
		MOVE,
		DELETE
	}
	
	public enum STATE {
		CALCULATING,
		COPY,
		DELETE,
		DONE,
		REVERT,
		CANCELED,
		CANCELED_DIRTY
	}
	
	
	/**
	 * Null until runStat succeeds; runOp returns false while it is null.
	 */
	protected FileNode mRoot;
	
	protected TYPE mType;
	protected STATE mState;
	
	protected File mRootSrc;
	protected File mRootDst;
	
	protected int mTotalFilesCount = 0;
	protected int mTotalDirsCount = 0;
	
	protected int mFilesProcessed = 0;
	protected int mDirsProcessed = 0;	
	
	protected long mTotalFilesSize = 0;
	protected long mFileSizeProcessed = 0;
	
	/**
	 * Atomic because cancel writes it from another thread while the walking thread reads it in
	 * checkCanceled.
	 */
	protected AtomicBoolean mCanceled = new AtomicBoolean(false);
	/**
	 * When true, after runStat only direct children of the root node throw on cancel. The root and
	 * deeper nodes carry on, so the walk stops at the next top-level entry.
	 */
	protected boolean mCancelTopLevelOnly = false;
	
	protected FileOp(File src, File dst, TYPE type) {
		mRootSrc = src;
		mRootDst = dst;
		mType = type;
	}
	
	/**
	 * Keeps the totals and clears only the processed counters, so the delete phase of a MOVE
	 * reports progress from zero again.
	 */
	private void resetProgress() {
		mFilesProcessed = 0;
		mDirsProcessed = 0;
		mFileSizeProcessed = 0;
	}
	
	public static FileOp createCopy(File src, File dst) {
		return src.exists() ? new FileOp(src, dst, TYPE.COPY) : null;
	}
	
	public static FileOp createDelete(File src) {
		return src.exists() ? new FileOp(src, null, TYPE.DELETE) : null;
	}
	
	public static FileOp createMove(File src, File dst) {
		return src.exists() ? new FileOp(src, dst, TYPE.MOVE) : null;
	}
	
	public static FileOp createStat(File src) {
		return src.exists() ? new FileOp(src, null, TYPE.STAT) : null;
	}
	
	/**
	 * Returns true only when the state moves out of CALCULATING, COPY or DELETE. Before any state
	 * is set, it is treated as CALCULATING.
	 */
	public synchronized boolean cancel(boolean revertChanges) {
		// Set before the state changes, so the worker's next checkCanceled throws and runOp sees
		// the new state once the walk aborts.
		mCanceled.set(true);
		
		resetProgress();
		
		switch (mState == null ? STATE.CALCULATING : mState) {
		case CALCULATING:
			mState = STATE.CANCELED;
			break;
		// REVERT is read by runOp after the copy aborts and makes it undo the created targets.
		// Without a revert, partial copies stay and the state is CANCELED_DIRTY.
		case COPY: 
			if (revertChanges) {
				mState = STATE.REVERT;
			} else {
				mState = STATE.CANCELED_DIRTY;
			}
			break;
		// Deleted sources cannot be restored, so a canceled delete is always dirty.
		case DELETE: 
			mState = STATE.CANCELED_DIRTY;
			break;
		case CANCELED:
		case CANCELED_DIRTY: 
		case REVERT:
		case DONE:
		default:
			return false;
		}		

		return true;
	}
	
	public final int getCountProcessed() {
		return mFilesProcessed + mDirsProcessed;
	}
	
	
	public final long getSizeProcessed() {
		// Each directory counts as EMPTY_DIR_SIZE. For example, 2 processed directories and 10000
		// copied bytes give 10000 + 2 * 4096 = 18192.
		return mFileSizeProcessed + mDirsProcessed * EMPTY_DIR_SIZE;
	}
	
	public synchronized STATE getState() {
		return mState;
	}
	
	public final int getTotalCount() {
		return mTotalFilesCount + mTotalDirsCount;
	}
	
	
	public final long getTotalSrcSize() {
		return mTotalFilesSize + mTotalDirsCount * EMPTY_DIR_SIZE;
	}
	
	public TYPE getType() {
		return mType;
	}

	public synchronized boolean isCanceled() {
		return mCanceled.get();
	}
	
	protected final void reportProgress(final int totalCount, final int countProcessed, final long totalSize, final long sizeProcessed) {
		long now = System.currentTimeMillis();
		
		// Posts when the state differs from the last posted one or more than 100 ms have passed.
		// Calls at t, t+50 and t+120 ms with the same state post only at t and t+120.
		if (lastReportedState != mState || now - lastReportTime > 100) {
			lastReportTime = now;
			lastReportedState = mState;
			
			EV.post(EV_FILE_COPY_STATUS_UPDATE, this, lastReportedState, totalCount, countProcessed, totalSize, sizeProcessed);			
		}
	}	
	
	/**
	 * Unpacks the Object[] posted by reportProgress, whose order is fileOp, state, total count,
	 * processed count, total size, processed size.
	 */
	public static class EventData {
		public Object[] data;
		public FileOp fileOp;
		public STATE state;
		public int totalFiles;
		public int filesCopied;
		public long totalSize;
		public long sizeProcessed;
		
		public boolean stateChanged;
		
		public EventData(Object[] newData) {
			decode(newData);
		}
		
		/**
		 * Returns false if the array is too short or an element has the wrong type or is null;
		 * fields set before the failure keep their new values. stateChanged compares with the
		 * state from the previous decode on this instance, so a first decode with a non-null state
		 * gives true.
		 */
		public boolean decode(Object[] newData) {
			try {
				data = newData;
				
				fileOp = (FileOp) data[0];
				
				STATE lastState = state;
				state = (STATE) data[1];
				stateChanged = lastState != state;
				
				totalFiles = (Integer) data[2];
				filesCopied = (Integer) data[3];
				
				
				totalSize = (Long) data[4];
				sizeProcessed = (Long) data[5];
				
				return true;				
			} catch (Throwable th) {
			}			
			
			return false;
		}
		
		@Override
		public String toString() {
			return "EventData{" +
					"data=" + Arrays.toString(data) +
					", fileOp=" + fileOp +
					", state=" + state +
					", totalFiles=" + totalFiles +
					", filesCopied=" + filesCopied +
					", totalSize=" + totalSize +
					", sizeProcessed=" + sizeProcessed +
					", stateChanged=" + stateChanged +
					'}';
		}
	}
	
	/**
	 * Throttle state for reportProgress; the first call always posts because lastReportTime starts
	 * at 0.
	 */
	long lastReportTime = 0;
	STATE lastReportedState = null;	
	
	public boolean runOp() {
		if (mType == TYPE.STAT || mRoot == null)
			return false;
		
		boolean opDone = false;
		
		try {
			if (mType == FileOp.TYPE.COPY || mType == FileOp.TYPE.MOVE) {
				
				// The state is set before reporting so that the changed state forces the post past
				// the 100 ms throttle.
				setState(FileOp.STATE.COPY);
				reportProgress(getTotalCount(), 0, getTotalSrcSize(), 0);
				resetProgress();
				mRoot.copy();
			}
			
			if (mType == FileOp.TYPE.MOVE || mType == FileOp.TYPE.DELETE) {			
				setState(FileOp.STATE.DELETE);
				resetProgress();
				reportProgress(getTotalCount(), 0, getTotalSrcSize(), 0);
				mRoot.delete();
			}
			
			opDone = true;
			// Moves to DONE only if cancel has not already replaced the state; a REVERT or
			// CANCELED set meanwhile stays.
			synchronized (this) {
				if (mState == STATE.COPY || mState == STATE.DELETE) {
					mState = STATE.DONE;
				}
			}
		} catch (Throwable th) {
			th.printStackTrace();			
			opDone = false;
		}
		
		if (mState == STATE.REVERT) {
			try {
				resetProgress();
				// Clearing the flag keeps revert's own checkCanceled calls from aborting at once.
				// A revert that completes ends as CANCELED; one that throws ends as
				// CANCELED_DIRTY.
				mCanceled.set(false);
				mRoot.revert();
				
				setState(STATE.CANCELED);
			} catch (Throwable th) {
				setState(STATE.CANCELED_DIRTY);
			}
			
			opDone = false;		
		}
		
		return opDone;
	}
	
	/**
	 * Any exception, including a cancel during the walk, returns false and leaves mRoot as it was.
	 */
	public boolean runStat() {		
		try {
			setState(FileOp.STATE.CALCULATING);
			reportProgress(0, 0, 0, 0);
			mRoot = new FileNode(null, mRootSrc, mRootDst);
		} catch (Throwable th) {
			th.printStackTrace();
			return false;
		}

		return true;
	}
		
	
	public void setCancelTopLevelOnly(boolean cancelTopLevelOnly) {
		mCancelTopLevelOnly = cancelTopLevelOnly;
	}
	
	protected synchronized void setState(STATE state) {
		mState = state;
	}
	
	public final static String EV_FILE_COPY_STATUS_UPDATE = "eventFileCopyStatuUpdate";
	
	public final static int EMPTY_DIR_SIZE = 4096;
	
	/**
	 * One node per source file or directory. The constructor builds the children eagerly, and each
	 * target is the same name under the parent's target.
	 */
	private class FileNode {
		final File sourceFile;		
		final File targetFile;
		
		final FileNode parent;
		
		final long size;		
		
		final boolean isDirectory;
		
		FileNode[] children = null;

		protected FileNode(FileNode parent, final File source, final File dst) throws IOException {
			// Checked first so that a cancel during runStat stops the tree walk.
			checkCanceled();
			
			this.parent = parent;
			
			this.sourceFile = source;
			this.targetFile = dst;
			
			
			this.isDirectory = this.sourceFile.isDirectory();
			
			if (this.isDirectory) {
				File[] dirs = this.sourceFile.listFiles();	
				
				children = new FileNode[dirs.length];
				
				for (int i = 0; i < dirs.length; i++) {				
					File child = dirs[i];
					
					if (child.isDirectory()) {					
						File childDst = new File(this.targetFile, child.getName());
						children[i] = new FileNode(this, child, childDst);					
					} else {					
						File childDst = new File(this.targetFile, child.getName());
						children[i] = new FileNode(this, child, childDst);
					}					
				}			
				
				// A directory is counted only after all its children, so the reported total grows
				// as subtrees finish.
				mTotalDirsCount++;			
				reportProgress(getTotalCount(), 0, getTotalSrcSize(), 0);
				
				// a directory is counted with the size of an empty directory
				size = EMPTY_DIR_SIZE;
			} else {		
				// The length at stat time; copy adds this same value when a file is done.
				size = this.sourceFile.length();
				
				mTotalFilesSize += size;			
				mTotalFilesCount++;				
			}
		}
		
		private void checkCanceled() throws IOException {
			if (!mCanceled.get()) { 
				return;
			}
			
			if (mCancelTopLevelOnly) {
				if (parent != mRoot) {
					return;
				}
			}
			
			throw new IOException("Canceled");
		}
		
		/**
		 * Walks depth-first. A directory's children are copied before it is counted, and any
		 * failure throws, which ends the whole walk.
		 */
		private void copy() throws IOException {
			checkCanceled();
			

			if (isDirectory) {
				// An existing target directory is accepted, but targetCreated is set only when
				// mkdir made it, so revert never removes a directory that was already there.
				targetDone = targetFile.exists();

				if (!targetDone) {
					targetDone = targetFile.mkdir();
					targetCreated = targetDone;
				}				
				
				if (targetDone) {					
					for (int i = 0; i < children.length; ++i) {							
						children[i].copy();								
					}

					mDirsProcessed++;						
					reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
				} else {
					throw new IOException("Unable to create: " + targetFile.getAbsolutePath());
				}
			} else {				
				boolean copied = false;
				
				OutputStream out = null;
				InputStream in = null;
				File source = this.sourceFile;
				File target = this.targetFile;				
								
				try {					
					if (!target.exists()) {
						// An existing target file is overwritten, but targetCreated stays false,
						// so revert keeps that file.
						targetCreated = target.createNewFile();
					}

					out = new FileOutputStream(target);
					in = new FileInputStream(source);
					
					byte[] buffer = new byte[65536];
					
					// Loops until readChunk returns 0 or -1 at end of stream.
					int count = readChunk(in, buffer);	
										
					if (count > 0) {
						do {																									
							out.write(buffer, 0, count);
	
							count = readChunk(in, buffer);						
						} while (count > 0);										
					}					
					
					copied = true;
				} catch (Throwable th) {
					
				} finally {
					// If opening a stream failed, in or out is null, and the resulting exception
					// is swallowed here like any close failure.
					try {
						in.close();
					} catch (Throwable ignore) {							
					}
					
					try {
						out.flush();
					} catch (Throwable ignore) {							
					}
					
					try {
						out.close();							
					} catch (Throwable ignore) {
						
					}
				}
				
				targetDone = copied;
				
				if (!targetDone) {
					throw new IOException("Unable to copy: " + sourceFile.getAbsolutePath() + " to " + targetFile.getAbsolutePath());
				} else {			
					// Counted only after a full copy, so progress never includes a partial file.
					mFileSizeProcessed += size;
					mFilesProcessed++;
					
					reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());					
				}
			}					
		}
		
		/**
		 * Mirrors copy. Children are reverted first so a created directory is empty before it is
		 * deleted. A directory the op did not create counts as processed without being deleted,
		 * and so does a missing target.
		 */
		void revert() throws IOException {
			checkCanceled();
			
			if (isDirectory) {
				targetDone = targetFile.exists();		
				
				if (targetDone) {
					for (int i = 0; i < children.length; i++) {
						children[i].revert();						
					}
					
					if (!targetCreated || deleteFile(targetFile)) {
						targetDone = false;
						mDirsProcessed++;
					}
					
					reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
				} else {
					mDirsProcessed++;
				}				
			} else {
				// Only files this op created are deleted, and the bytes counted are the target's
				// current length.
				targetDone = targetCreated && targetFile.exists();
				
				if (targetDone) {
					long sizeProcessed = targetFile.length();
					
					if (deleteFile(targetFile)) {
						targetDone = false;
						mFilesProcessed++;
						mFileSizeProcessed += sizeProcessed;
					}
					
					reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
				} else {					
					mFilesProcessed++;
				}
			}
		}
		
		boolean sourceExists;
		/**
		 * Set by copy and read by revert, which also updates it.
		 */
		boolean targetDone;
		boolean targetCreated;
		
		/**
		 * Deletes children before their directory. Only successful deletes are counted; a
		 * directory with a child left in it fails to delete and is not counted.
		 */
		void delete() throws IOException {
			checkCanceled();
			
			if (isDirectory) {
				sourceExists = sourceFile.exists();		
				
				if (sourceExists) {
					for (int i = 0; i < children.length; i++) {
						children[i].delete();						
					}
					
					if (deleteFile(sourceFile)) {
						sourceExists = false;
						mDirsProcessed++;
					}
					
					reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
				}
			} else {
				sourceExists = sourceFile.exists();
				
				if (sourceExists) {
					long sizeProcessed = sourceFile.length();
					
					if (deleteFile(sourceFile)) {
						sourceExists = false;
						mFilesProcessed++;
						mFileSizeProcessed += sizeProcessed;
					}
					
					reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
				}
			}
		}
		
		/**
		 * Fills the buffer from the stream as far as possible.
		 * Returns the number of bytes read into the buffer, or the result
		 * of the first read if that read nothing.
		 */
		protected int readChunk(InputStream in, byte[] buffer) throws IOException {
			int totalRead = 0;
			
			int toRead = buffer.length;
			int pass = in.read(buffer);
			
			//eof
			if (pass <= 0) {
				return pass;				
			}
			
			// Stops when the buffer is full or a read returns 0 or -1. For example, reads of 40000
			// bytes and then -1 return 40000, and the next call's first read returns -1.
			while (pass > 0 && toRead > 0) {
				totalRead += pass;
				toRead -= pass;
				
				pass = in.read(buffer, totalRead, toRead);
			}
			
			return totalRead;
		}
		

		protected final boolean deleteFile(File file) {
			try {
				// Any exception from the delete is turned into false, like a failed delete.
				return file.delete();
			} catch (Throwable th) {
				
			}
			
			return false;
		}
	}

}
