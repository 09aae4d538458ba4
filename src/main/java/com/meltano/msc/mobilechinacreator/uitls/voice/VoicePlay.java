/*
 * Plays a voice file with MediaPlayer and reports state changes. setStatus and setError feed an
 * optional listener, and setStatus also posts a Message (what code, arg1 = state, obj = view) to
 * the handler given at construction. startPlay(String) stops any current playback, then prepares
 * and starts synchronously; completion or player errors end in stopPlay. The message overload
 * downloads the file on a worker thread and hands its local path back through mhandler to
 * startPlay(String).
 */
package com.meltano.msc.mobilechinacreator.uitls.voice;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.meltano.msc.mobilechinacreator.dataengine.CloudEngine;
import com.meltano.msc.mobilechinacreator.uitls.download.DownloadFile;

import java.io.IOException;

/**
 * 类说明:语音播放工具
 */
public class  VoicePlay 
	implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	
    private MediaPlayer mPlayer = null;
    private int status = -1;
    
    public interface OnStateChangedListener{
    	public void onStateChanged(int state);
    	public void onError(int error);
    }
    
    private View view = null;
    private Handler handler = null;
    private OnStateChangedListener mOnStateChangedListener = null;
    private int what;
    public static final int STATUS_START=100;
    public static final int STATUS_END=101;
    
    public static final int NO_ERROR=0;
    public static final int STORAGE_ACCESS_ERROR=1;
    public static final int INTERNAL_ERROR=2;
    
    
    public VoicePlay(){}
    public VoicePlay(Handler handler, int what) {
    	this(null,handler,what);
	}
    
    public VoicePlay(View view, Handler handler, int what) {
		super();
		this.view = view;
		this.handler = handler;
		this.what = what;
	}

	public void setStatus(int status){
    	this.status = status;
    	if(mOnStateChangedListener!=null) mOnStateChangedListener.onStateChanged(status);
    	sendMsgToMaster(status);
    }
    
    private void sendMsgToMaster(int state){
    	if(handler!=null){
            Message msg = Message.obtain(handler,what);
            msg.arg1 = state;
            msg.obj = view;
            msg.sendToTarget();
    	}
    }
    
    public void setOnStateChangedListener(OnStateChangedListener l){
    	mOnStateChangedListener = l;
    }
    
    @Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		stopPlay();
		setError(STORAGE_ACCESS_ERROR);
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stopPlay();
	}
    
	public void startPlay(String filePath) {
		// stopPlay reports STATUS_END even when no player exists, so listeners see END before each
		// START.
		stopPlay();
		
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(filePath);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
			mPlayer.prepare();
			mPlayer.start();
			setStatus(STATUS_START);
		} catch (IllegalArgumentException e) {
			// Failed setup releases the player and nulls it, so a later stopPlay only reports
			// STATUS_END.
			setError(INTERNAL_ERROR);
			mPlayer.release();
			mPlayer = null;
		} catch (IOException e) {
			setError(STORAGE_ACCESS_ERROR);
			mPlayer.release();
			mPlayer = null;
		}
	}

	public void stopPlay() {
		setStatus(STATUS_END);
		if (mPlayer == null)
			return;
		mPlayer.stop();
		mPlayer.release();
		mPlayer = null;
	}
	

	
	public void setError(int error){
		if(mOnStateChangedListener!=null)mOnStateChangedListener.onError(error);
	}
	
	/**
	 * Built with no Looper argument, so it binds to the constructing thread's Looper and playback
	 * starts there, not on the download thread.
	 */
	private Handler mhandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			startPlay(msg.obj.toString());
		};
	};
	
	public void startPlay(com.meltano.msc.mobilechinacreator.uitls.ormLite.Message message){
		if(message==null)
			return;
		final String file=message.text;
		new Thread(new Runnable() {
			
			public void run(){
				// Runs on the worker thread: downloads from the file host URL plus the stored
				// name, saves it as the media file, then posts its local path.
				com.meltano.msc.mobilechinacreator.uitls.ormLite.Message.saveMediaFile(file, new DownloadFile().download(CloudEngine.getfileHostURL()+file));
				Message mesage=Message.obtain(mhandler, 1);
				mesage.obj=com.meltano.msc.mobilechinacreator.uitls.ormLite.Message.getMediaFile(file).getAbsolutePath();
				mesage.sendToTarget();
			};
		}).start();
	   
	}
}
