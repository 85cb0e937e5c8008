/*
 * Runs one voice identifier through enrollment, identification and group edits, turning each
 * request into a chain of asynchronous callbacks. Each request names a group. If that group is not
 * the one loaded, the request kind is parked in pendingGroupOperation, the group is fetched
 * through createGroup, and createGroupListener resumes the request. Enroll and identify then start
 * audio; recorderListener.onStarted builds the pipe and calls startRecognition, which chooses what
 * to enroll into or match against. Group edits end in saveGroup, whose listener reads
 * pendingSaveReason to pick the callback. The fields speakerId, voiceTag and audioSource carry
 * request data across these steps, so a new request overwrites what a pending one still needs.
 */
package com.ixnotec.nmtvoiceid;

import android.util.Log;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.pipes.BufferingDuplicatorPipe;
import com.ixnotec.dragon.toolkit.audio.sources.MicrophoneRecorderSource;
import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.nvsl.IdentifyParam;
import com.ixnotec.dragon.toolkit.nvsl.NVSLAudioInfo;
import com.ixnotec.dragon.toolkit.nvsl.NVSLConfig;
import com.ixnotec.dragon.toolkit.nvsl.NVSLError;
import com.ixnotec.dragon.toolkit.nvsl.NVSLGroup;
import com.ixnotec.dragon.toolkit.nvsl.NVSLIdentifier;
import com.ixnotec.dragon.toolkit.nvsl.NVSLResult;
import com.ixnotec.dragon.toolkit.nvsl.NVSLSpeaker;
import com.ixnotec.dragon.toolkit.nvsl.NVSLVoiceprint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class NvslVoiceIdSession 
{
	private static String LOG_TAG="NvslApiImpl";
    /**
     * Separates a voice tag from its timestamp suffix in stored voiceprint tags. Splitting uses
     * the last occurrence, so a user tag may itself contain it: "a_b" is stored as "a_b_<time>"
     * and read back as "a_b".
     */
    private static String VOICE_TAG_SEPARATOR="_";
    
    private static int STATE_IDLE=0;
    private static int STATE_ENROLL_PENDING=1;
    private static int STATE_IDENTIFY_PENDING=2;
    
    /**
     * Stored in pendingSaveReason just before a save is issued; saveGroupListener reads it to
     * decide which listener callback, if any, to fire.
     */
    private static int SAVE_NONE=0;
    private static int SAVE_ENROLL=1;
    private static int SAVE_DEL_SPK=2;
    private static int SAVE_DEL_VP=3;
    private static int SAVE_ENROLL_COMMIT=4;
    private static int SAVE_ENROLL_ABORT=5;
    
    /**
     * pendingOperation uses the enroll and identify values and is read by startRecognition.
     * pendingGroupOperation can hold any of these and is read by createGroupListener once a group
     * has loaded.
     */
    private static int OP_NONE = 0;
    private static int OP_CREATE_ENROLL = 1;
    private static int OP_CREATE_IDENTIFY = 2;
    static int OP_CREATE_DELETE_GROUP = 3;
    static int OP_CREATE_DELETE_SPK = 4;
    static int OP_CREATE_DELETE_VP = 5;
    
    
    /**
     * Passed to NVSLConfig when initializing for enrollment: an audio length window plus noisy,
     * soft and loud thresholds.
     */
    private static float ENROLL_MIN_LENGTH=0.7f;
    private static float ENROLL_MAX_LENGTH=2.0f;
    private static float ENROLL_NOISY_THRESHOLD=25f;
    private static float ENROLL_SOFT_THRESHOLD=4.49f;
    private static float ENROLL_LOUD_THRESHOLD=1800f;
    
    
    /**
     * Identification accepts a wider length window (0.2 to 3.0 versus 0.7 to 2.0) and sets no loud
     * threshold.
     */
    private static float IDENTIFY_MIN_LENGTH=0.2f;
    private static float IDENTIFY_MAX_LENGTH=3.0f;
    private static float IDENTIFY_NOISY_THRESHOLD=4;
    private static float IDENTIFY_SOFT_THRESHOLD=2.8f;
    
    
    private VoiceIdManager.VoiceIdListener callback;
	private FileManager fileManager;
	private NVSLIdentifier identifier;
    private NVSLGroup group;
    private BufferingDuplicatorPipe<AudioChunk> audioPipe;
    private AudioType audioType;
	private AudioSource<AudioChunk> audioSource;
    /**
     * Latest signal statistics pushed by signalListener. They are logged and handed to the
     * identify callbacks. The field is never cleared, so until the first update of a run it still
     * holds the previous run's values.
     */
    private NVSLAudioInfo audioInfo;
	
	/**
	 * Set by each public request and read later from callbacks and startRecognition; nothing
	 * snapshots them per request.
	 */
	String speakerId;
	String voiceTag;
    /**
     * When true, a completed enrollment commits immediately instead of reporting onEnrolled.
     * onComplete resets both flags after each successful enrollment.
     */
    boolean autoCommitAfterEnroll=false;
    boolean createNewVoiceprint=false;
    /**
     * True only when startRecognition created a fresh voiceprint. commitEnrollment and
     * abortEnrollment touch voiceprints only while it is set, and both clear it.
     */
    private boolean enrollPending=false;
    private int pendingOperation=OP_NONE;
    
    /**
     * Reset to OP_NONE only after a successful group load.
     */
    int pendingGroupOperation=OP_NONE;
    int pendingSaveReason = SAVE_NONE;

	public NvslVoiceIdSession()
	{
		
	}
	
	/**
	 * Picks the packaged model by audio type and gender detection unless a model name is given.
	 * For any audio type other than PCM_16k or PCM_8k without a model name, nvslConfig stays null
	 * and the setters below throw. The enroll and identify thresholds differ; only enrollment sets
	 * a loud threshold.
	 */
	final synchronized void initialize(AudioType audioType, VoiceIdManager.VoiceIdListener listener, FileManager fileManager, String nvslModelName, boolean isForEnroll,boolean isNeedGenderDetection)
	{
		this.audioType = audioType;
		this.callback = listener;
		this.fileManager = fileManager;
		// A new identifier is created on every initialize call, replacing any earlier one without
		// releasing it here.
		this.identifier = NVSLIdentifier.createNVSLIdentifier(this.fileManager);
		NVSLConfig nvslConfig = null;
		if(nvslModelName!=null && nvslModelName.length()>0){
			nvslConfig = new NVSLConfig(nvslModelName);
		}else{
			if(isNeedGenderDetection){
				if(audioType == AudioType.PCM_16k){
					nvslConfig = new NVSLConfig("TD_MOBILITY_16KHz_JFA_HMGM_v1.0.nsrpkg");
				}else if(audioType == AudioType.PCM_8k){
					nvslConfig = new NVSLConfig("TD_MOBILITY_8KHz_JFA_HMGM_v1.0.nsrpkg");
				}
			}else{
				if(audioType == AudioType.PCM_16k){
					nvslConfig = new NVSLConfig("TD_MOBILITY_16KHz_2xHMGM_v1.0.nsrpkg");
				}else if(audioType == AudioType.PCM_8k){
					nvslConfig = new NVSLConfig("TD_MOBILITY_8KHz_2xHMGM_v1.0.nsrpkg");
				}
			}
		}		
			
		if(isForEnroll)
		{
			nvslConfig.setMinAudioLength(ENROLL_MIN_LENGTH);
			nvslConfig.setMaxAudioLength(ENROLL_MAX_LENGTH);
			nvslConfig.setAudioNoisyThreshold(ENROLL_NOISY_THRESHOLD);
			nvslConfig.setAudioSoftThreshold(ENROLL_SOFT_THRESHOLD);
			nvslConfig.setAudioLoudThreshold(ENROLL_LOUD_THRESHOLD);
		}else{
			nvslConfig.setMinAudioLength(IDENTIFY_MIN_LENGTH);
			nvslConfig.setMaxAudioLength(IDENTIFY_MAX_LENGTH);
			nvslConfig.setAudioNoisyThreshold(IDENTIFY_NOISY_THRESHOLD);
			nvslConfig.setAudioSoftThreshold(IDENTIFY_SOFT_THRESHOLD);
		}			
		
		// Loading is asynchronous; initializeListener forwards the success flag to
		// callback.onInitialized.
		this.identifier.initialize(nvslConfig,initializeListener);
	}

	/**
	 * Releases the identifier asynchronously, so onReleased arrives through releaseListener; with
	 * no identifier it is reported at once. After this, identifier is null, and every identifier
	 * call in this class is guarded by a null check, so later requests do nothing.
	 */
	final void release()
	{
		if(identifier != null) {
			identifier.release(releaseListener);
			this.identifier = null;
		}
        else
        {
            callback.onReleased();
        }
		if(audioPipe!=null){
			audioPipe.disconnectAudioSource();
			audioPipe = null;
		}
		stopAudio();
	}
	
	/**
	 * Stores the request, then records at once if the group is loaded, or loads the group first. A
	 * null audio source makes startRecording open the microphone.
	 */
	final void startEnrollment(String groupId, String speakerId, String voiceTag,boolean createNewVp,
			AudioSource<AudioChunk> audio, boolean isAutoCommitAfterEnroll) 
	{				
		this.speakerId = speakerId;
		this.voiceTag = voiceTag;
		this.pendingOperation = OP_CREATE_ENROLL;
        this.createNewVoiceprint = createNewVp;
        this.autoCommitAfterEnroll=isAutoCommitAfterEnroll;
		this.audioSource=audio;
		// Group ids are compared case-sensitively, unlike speaker ids and voice tags, which are
		// compared case-insensitively.
		if(isCurrentGroup(groupId)){
			startRecording();
		}else{
			this.pendingGroupOperation = OP_CREATE_ENROLL;
			createGroup(groupId);
		}
	}
	
	
	/**
	 * The scan starts at the second-to-last voiceprint, so the last one stays in place, and the
	 * first older voiceprint with the same tag is removed. Example: [home_t1, work_t2, home_t3]
	 * with tag "home": i=1 is work (skipped), i=0 is home_t1 (removed), leaving [work_t2,
	 * home_t3].
	 */
	final void commitEnrollment() 
	{
		if(this.enrollPending){
			this.enrollPending = false;						
			if(this.group!=null){
				NVSLSpeaker speaker= this.group.getSpeaker(this.speakerId);
				if(speaker != null && speaker.getVoiceprints().size()>1){
					for(int i= speaker.getVoiceprints().size() -2; i>=0;i--){
						NVSLVoiceprint vpItem = speaker.getVoiceprints().get(i);
						if(matchesVoiceTag(vpItem,this.voiceTag)){						
							speaker.removeVoiceprint(this.fileManager, vpItem.getVoiceTag());
							break;
						}
					}
				}									
			}						
		}
		// Runs even when no enrollment was pending. onEnrollCommitted fires only if a group is
		// loaded and the save succeeds.
		saveGroup(SAVE_ENROLL_COMMIT);
	}
	
	/**
	 * Scans from the end and removes the newest voiceprint matching the tag, which is the one
	 * startRecognition just created.
	 */
	final void abortEnrollment() 
	{		
		if(this.enrollPending){
			this.enrollPending = false;						
			if(group!=null){
				NVSLSpeaker speaker = this.group.getSpeaker(this.speakerId);
				if(speaker != null && speaker.getVoiceprints().size()>0){
					for(int i = speaker.getVoiceprints().size()-1; i>=0;i--){
						NVSLVoiceprint vpItem = speaker.getVoiceprints().get(i);
						if(matchesVoiceTag(vpItem,this.voiceTag)){
							speaker.removeVoiceprint(this.fileManager, vpItem.getVoiceTag());
							Log.i(LOG_TAG, "NVSLIdentifier group: " + this.group.getGroupId()
									+ ":"+this.speakerId+"-"+this.voiceTag+" is aborting");
							break;
						}
					}
				}		
			}	    					
		}				
		// With no group there is nothing to save, so the abort is reported directly instead of
		// through saveGroupListener.
		if(this.group!=null){
			saveGroup(SAVE_ENROLL_ABORT);
		}else{
			callback.onEnrollAborted();
		}			 
	}
	
	final void startIdentification(String groupId ,String speakerId, String voiceTag, AudioSource<AudioChunk> audio) 
	{			
		this.speakerId = speakerId;
		this.voiceTag = voiceTag;
		this.pendingOperation = OP_CREATE_IDENTIFY;
		this.audioSource=audio; 
		if(isCurrentGroup(groupId)){
			startRecording();
		}else{		
			this.pendingGroupOperation = OP_CREATE_IDENTIFY;
			createGroup(groupId);
		}
	}
	
	/**
	 * Every branch leads to recorderListener.onStarted and then startPipeline. A null source
	 * becomes a new microphone source for the session audio type. A recorder is started. Any other
	 * source is treated as already producing audio, so onStarted is called directly with a null
	 * recorder.
	 */
	final void startRecording() 
	{
		if(this.audioSource==null)
		{
			this.audioSource = new MicrophoneRecorderSource(this.audioType);
			((RecorderSource<AudioChunk>)this.audioSource).startRecording(this.recorderListener);
		}
		else if(this.audioSource instanceof RecorderSource)
		{
			((RecorderSource<AudioChunk>)this.audioSource).startRecording(this.recorderListener);
		}
		else
		{
			this.recorderListener.onStarted(null);
		}
	}
	
	/**
	 * Only recorder sources are actively stopped; other sources are just dropped. Clearing
	 * audioSource means the next request without audio opens the microphone.
	 */
	final void stopAudio() 
	{
		if(this.audioSource!=null){
			Log.i(LOG_TAG,"NVSL endAudio");
			if(this.audioSource instanceof RecorderSource){
				((RecorderSource<AudioChunk>)this.audioSource).stopRecording();
			}
			this.audioSource=null;
		}
	}
	
	/**
	 * A new pipe is built for every run and handed to the identifier in startRecognition; release
	 * and stopListening detach it from the source.
	 */
	final void startPipeline() 
	{
		this.audioPipe = new BufferingDuplicatorPipe<AudioChunk>(2);
		this.audioPipe.connectAudioSource(this.audioSource);
		startRecognition();
	}

	/**
	 * Called from recorderListener on stop or error. It detaches the pipe and tells the identifier
	 * to stop listening but keeps audioSource, unlike cancelListening, which cancels and drops the
	 * audio.
	 */
	final void stopListening() 
	{
		if(this.audioPipe != null){			
			this.audioPipe.disconnectAudioSource();
		}
		if(identifier!=null){
			Log.i(LOG_TAG,"NVSLIdentifier stop Listening");
			this.identifier.stopListening();				
		}
		pendingOperation = OP_NONE;
	}
	
	final void cancelListening() 
	{
		if(identifier!=null){
			Log.i(LOG_TAG,"NVSLIdentifier cancel listening");
			this.identifier.cancel();			
		}
		pendingOperation = OP_NONE;
		stopAudio();
	}
	
	/**
	 * Enrollment first gets or creates the speaker, then looks for the newest voiceprint with the
	 * tag. Identification narrows its scope in order: one voiceprint, then all of the speaker's
	 * voiceprints, then the whole group. Example: speakerId "bob" matches "Bob"; an empty
	 * speakerId and tag fall through to the group.
	 */
	private void startRecognition(){
		if(pendingOperation == OP_CREATE_ENROLL){
			NVSLSpeaker speaker=null;
			if(this.speakerId != null && this.speakerId.length()>0){
				speaker = this.group.createSpeaker(this.speakerId);
			}
			
			NVSLVoiceprint vp=null;
			if(this.voiceTag != null && this.voiceTag.length()>0 && speaker!=null && speaker.getVoiceprints().size()>0){
				for(int i=speaker.getVoiceprints().size()-1;i>=0;i--){
					 NVSLVoiceprint vpItem = speaker.getVoiceprints().get(i);
					 if(matchesVoiceTag(vpItem,this.voiceTag)){
						 vp = vpItem;
						 break;
					 }					
				}
			}
			
			// enrollPending is set only here. Enrolling into an existing voiceprint leaves it
			// false, so a later commit or abort removes nothing.
			if(vp==null || this.createNewVoiceprint){
				this.enrollPending  = true;
			    vp = createTimestampedVoiceprint(speaker, this.voiceTag);			   
			}
			
			if(identifier!=null)
			{
				Log.i(LOG_TAG,"NVSLIdentifier startEnrollment");
				identifier.startEnrollment(this.audioPipe,vp,this.signalListener, this.enrollmentListener);
			}
		}else if(pendingOperation == OP_CREATE_IDENTIFY){
			NVSLSpeaker speaker=null;
			if(this.speakerId != null && this.speakerId.length()>0){
				for(NVSLSpeaker spk:this.group.getSpeakers()){
					if(spk.getSpeakerId().equalsIgnoreCase(this.speakerId)){
						speaker = spk;
						break;
					}
				}
			}
			
			NVSLVoiceprint vp=null;
			if(this.voiceTag != null && this.voiceTag.length()>0 && speaker!=null && speaker.getVoiceprints().size()>0){
				for(int i=speaker.getVoiceprints().size()-1;i>=0;i--){
					 NVSLVoiceprint vpItem = speaker.getVoiceprints().get(i);
					 if(matchesVoiceTag(vpItem,this.voiceTag)){
						 vp = vpItem;
						 break;
					 }					
				}
			}
			
			if(identifier!=null && vp!=null)
			{
				Log.i(LOG_TAG,"NVSLIdentifier startIdentification by voicePrint " + vp.getVoiceTag());
				List<NVSLVoiceprint> vpList= new ArrayList<NVSLVoiceprint>();
				vpList.add(vp);
				identifier.startIdentification(audioPipe, vpList, new IdentifyParam.Builder().build(),this.signalListener,resultListener);				
			}else if(identifier!=null && speaker!=null)
			{
				Log.i(LOG_TAG,"NVSLIdentifier startIdentification by speaker " + speaker.getSpeakerId());
				identifier.startIdentification(audioPipe, speaker.getVoiceprints(), new IdentifyParam.Builder().build(),this.signalListener,resultListener);
			}else if(identifier!=null && group!=null)
			{
				Log.i(LOG_TAG,"NVSLIdentifier startIdentification by loadedGroup " + group.getGroupId());
				identifier.startIdentification(audioPipe, group, new IdentifyParam.Builder().build(),this.signalListener,resultListener);
			}
		}
	}
	
	private void haltListening() 
	{
		if(identifier!=null){
			Log.i(LOG_TAG,"NVSLIdentifier stop Listening");
			this.identifier.stopListening();	
		}
		pendingOperation = OP_NONE;
	}
	
	/**
	 * Cancels the identifier but, unlike cancelListening, leaves the audio source running.
	 */
	final void cancelRecognition() 
	{
		if(identifier!=null){
			Log.i(LOG_TAG,"NVSLIdentifier cancel listening");
			this.identifier.cancel();			
		}
		pendingOperation = OP_NONE;
	}
	

    final boolean isCurrentGroup(String groupId) 
    {
        boolean result=false;
        if(group!=null && group.getGroupId().equals(groupId)){
			result=true;
        }
        return result;
    }

    /**
     * The identifier's result arrives in createGroupListener, which stores the group and resumes
     * pendingGroupOperation.
     */
    final void createGroup(String groupId) 
    {
	    if(identifier!=null){
			identifier.createGroup(groupId,this.createGroupListener);
		}
    }
	
	/**
	 * The reason is recorded only when a save is actually issued. Without an identifier or a group
	 * nothing happens and no callback fires.
	 */
	private void saveGroup(int saveGroupFor)
	{
		if(identifier!=null && group!=null){
			pendingSaveReason = saveGroupFor;
			identifier.saveGroup(group, saveGroupListener);
		}
	}

	/**
	 * Same routing as the other requests: act now on the loaded group, or park the operation and
	 * load the group first.
	 */
	final void removeGroup(String groupId) 
	{
		if(isCurrentGroup(groupId)){
			deleteGroup();
		}else{
			pendingGroupOperation = OP_CREATE_DELETE_GROUP;
			createGroup(groupId);
		}
	}

    final void deleteGroup()
    {
    	if(identifier!=null && group!=null){
			identifier.deleteGroup(group, this.deleteGroupListener);
		}		
    }

	final void deleteSpeaker(String groupId ,String speakerId) 
	{
		this.speakerId=speakerId;
		
		if(isCurrentGroup(groupId)){
			removeSpeaker();
		}else{
			pendingGroupOperation = OP_CREATE_DELETE_SPK;
			createGroup(groupId);
		}
	}
	
	/**
	 * Saves even when the speaker was not found, so the save round trip happens either way.
	 */
	final void removeSpeaker()
	{
		 if(group!=null){
			NVSLSpeaker speaker = group.getSpeaker(this.speakerId);
			if(speaker!=null){				
				group.removeSpeaker(this.fileManager, this.speakerId);
				Log.i(LOG_TAG, "NVSLIdentifier group: "+ group.getGroupId() + ":" + this.speakerId + " is deleted");
			}
		 }
	     saveGroup(SAVE_DEL_SPK);
	}

	final void deleteVoiceprint(String groupId, String speakerId, String voiceTag) 
	{		
		this.speakerId=speakerId;
		this.voiceTag=voiceTag;
		if(isCurrentGroup(groupId)){
			removeVoiceprint();
		}else{
			pendingGroupOperation = OP_CREATE_DELETE_VP;
			createGroup(groupId);
		}
	}
	
	/**
	 * Removes only the newest voiceprint whose tag matches; older voiceprints with the same tag
	 * remain.
	 */
	final void removeVoiceprint()
	{
		if(group!=null){
			NVSLSpeaker speaker = group.getSpeaker(this.speakerId);
			if(speaker!=null && speaker.getVoiceprints().size()>0){					
				for(int i=speaker.getVoiceprints().size()-1;i>=0; i--){
					NVSLVoiceprint vpItem = speaker.getVoiceprints().get(i);
					if(matchesVoiceTag(vpItem,this.voiceTag)){						
						speaker.removeVoiceprint(this.fileManager, vpItem.getVoiceTag());
						  Log.i(LOG_TAG, "NVSLIdentifier group: "+ group.getGroupId() + ":"+this.speakerId+"-"+this.voiceTag+" is deleted");
						  break;						
					}
				}				
			}										
		}				
		saveGroup(SAVE_DEL_VP);
	}

	// Stored voiceprint tags carry a "_<timestamp>" suffix; compare only the part before it.
	private static boolean matchesVoiceTag(NVSLVoiceprint voicePrint,String voiceTag){
		String vpTag_with_time = voicePrint.getVoiceTag();
		int pos = vpTag_with_time.lastIndexOf(VOICE_TAG_SEPARATOR);
		String vpTag_without_time = vpTag_with_time.substring(0, pos);
	    return vpTag_without_time.equalsIgnoreCase(voiceTag);
	}
	
	/**
	 * The timestamp is all digits, so the separator appended here is always the last one in the
	 * tag, which matchesVoiceTag and resultListener depend on.
	 */
	private static NVSLVoiceprint createTimestampedVoiceprint(NVSLSpeaker speaker,String voiceTag){
		 SimpleDateFormat timeFormat=new SimpleDateFormat("yyyyMMddkkmmss", Locale.CHINA);
		 String time=timeFormat.format(new Date());
		 return speaker.createVoiceprint(voiceTag + VOICE_TAG_SEPARATOR+time);
	}


    /**
     * Starting leads into the pipeline. Stopping and errors both go through stopListening, so the
     * identifier stops in either case.
     */
    private RecorderSource.Listener<AudioChunk> recorderListener = new RecorderSource.Listener<AudioChunk>()
    {
	        @Override
	        public final void onStopped(RecorderSource<AudioChunk> recorder)
	        {
	            Log.i(LOG_TAG,"NVSL Recorder stopped.");
	            stopListening();	            
	        }
	
	        @Override
	        public final void onStarted(RecorderSource<AudioChunk> recorder)
	        {
	            Log.i(LOG_TAG,"NVSL Recorder started.");
	            startPipeline();   
	        }

			@Override
			public final void onError(RecorderSource<AudioChunk> recorder) {
			    Log.i(LOG_TAG,"NVSL Recorder error.");
	            stopListening();				
			}	        
    };

    
    

    /**
     * Reports success or failure of model loading to the session listener.
     */
    private NVSLIdentifier.InitializeListener initializeListener = new NVSLIdentifier.InitializeListener()
	{
		@Override
		public final void onLoaded(NVSLIdentifier nvsl, boolean success) 
		{
			if(success){
				Log.i(LOG_TAG,"NVSLIdentifier initialized.");
			}else{
				Log.i(LOG_TAG,"NVSLIdentifier failed to initialize.");
			}									
			callback.onInitialized(success);													
		}
	};

	private NVSLIdentifier.ReleaseListener releaseListener = new NVSLIdentifier.ReleaseListener()
	{
		@Override
		public final void onReleased(NVSLIdentifier nvsl) 
		{
			Log.i(LOG_TAG,"NVSLIdentifier released.");			
			callback.onReleased();											
		}
	};

    /**
     * On success the group becomes the loaded group. Enroll and identify both resume through
     * startRecording because pendingOperation already records which one to run. On failure only a
     * log is written and no listener callback fires.
     */
    private NVSLIdentifier.GroupListener createGroupListener = new NVSLIdentifier.GroupListener()
	{
		@Override
		public final void onDone(NVSLGroup group, boolean success) 
		{
			if(success){
				NvslVoiceIdSession.this.group= group;
				Log.i(LOG_TAG, "NVSLIdentifier group: "+ group.getGroupId() + " is created");			
				
				if(pendingGroupOperation == OP_CREATE_ENROLL){
					startRecording();
				}else if(pendingGroupOperation == OP_CREATE_IDENTIFY){
					startRecording();
				}else if(pendingGroupOperation == OP_CREATE_DELETE_GROUP){	
					deleteGroup();
				}else if(pendingGroupOperation == OP_CREATE_DELETE_SPK){
					removeSpeaker();
				}else if(pendingGroupOperation == OP_CREATE_DELETE_VP){
					removeVoiceprint();
				}			
				pendingGroupOperation = OP_NONE;
			}else{
				Log.i(LOG_TAG, "NVSLIdentifier group: "+ group.getGroupId() + " failed on creation");
			}
		}
	};

	/**
	 * Only enroll, commit and abort saves produce listener callbacks; the delete saves only log.
	 * pendingSaveReason is reset whether or not the save succeeded.
	 */
	private NVSLIdentifier.GroupListener saveGroupListener = new NVSLIdentifier.GroupListener()
	{
		@Override
		public final void onDone(NVSLGroup group, boolean success)
		{
			if(success){
				String saveType="SAVE_GROUP_FOR_NONE";
				if(pendingSaveReason == SAVE_ENROLL){
					saveType="SAVE_GROUP_FOR_ENROLL";
					callback.onEnrolled();
				}else if(pendingSaveReason == SAVE_DEL_SPK){
					saveType="SAVE_GROUP_FOR_DEL_SPK";
				}else if(pendingSaveReason == SAVE_DEL_VP){
					saveType="SAVE_GROUP_FOR_DEL_VP";
				}else if(pendingSaveReason == SAVE_ENROLL_COMMIT){
					saveType="SAVE_GROUP_FOR_ENROLL_COMMIT";
					callback.onEnrollCommitted();
				}else if(pendingSaveReason == SAVE_ENROLL_ABORT){		
					saveType="SAVE_GROUP_FOR_ENROLL_ABORT";
					callback.onEnrollAborted();
				}			

				Log.i(LOG_TAG, "NVSLIdentifier group: "+ group.getGroupId() + " "+saveType);			
				
			}else{
				Log.i(LOG_TAG, "NVSLIdentifier group: "+ group.getGroupId() + " failed on saving due to group is not created.");
			}
			pendingSaveReason=SAVE_NONE;
		}
	};

	/**
	 * Clearing group forces the next request for any group id to load it again. No listener
	 * callback is made.
	 */
	private NVSLIdentifier.GroupListener deleteGroupListener = new NVSLIdentifier.GroupListener()
	{
	   @Override
	   public final void onDone(NVSLGroup group, boolean success)
	   {
			if(success){				
				NvslVoiceIdSession.this.group = null;
				Log.i(LOG_TAG, "NVSLIdentifier group: "+ group.getGroupId() + " is deleted");
			}else{
				Log.i(LOG_TAG, "NVSLIdentifier group: "+ group.getGroupId() + " failed on deletion");
	    	}
	   }
	};

	/**
	 * Keeps only the newest statistics, read by the enrollment and result callbacks.
	 */
	private NVSLIdentifier.SignalListener signalListener = new NVSLIdentifier.SignalListener()
	{
		@Override
		public final void onUpdate(NVSLAudioInfo audioInfo) 
		{										
			NvslVoiceIdSession.this.audioInfo=audioInfo;
		}
	};
	
	/**
	 * Audio is stopped before the commit so the recorder is released first. The flags are reset
	 * after the commit decision so the next enrollment starts with defaults.
	 */
	private NVSLIdentifier.EnrollmentListener enrollmentListener = new NVSLIdentifier.EnrollmentListener()
	{
	
	   @Override
	   public final void onComplete() 
	   {
			if(NvslVoiceIdSession.this.audioInfo!=null){
				Log.i(LOG_TAG,  "ProcessedAudio="+NvslVoiceIdSession.this.audioInfo.processedAudio
					+" ProcessedSpeech="+NvslVoiceIdSession.this.audioInfo.processedSpeech
					+" SpeechLevel="+NvslVoiceIdSession.this.audioInfo.speechLevel
					+" SNR="+NvslVoiceIdSession.this.audioInfo.snr
					+" SaturationLevel="+NvslVoiceIdSession.this.audioInfo.saturationLevel
					+" TotalAudioDuration="+NvslVoiceIdSession.this.audioInfo.totalAudioDuration);
			}
			Log.i(LOG_TAG,  "NVSLIdentifier enrollment succeeds");		
			stopAudio();
			if(NvslVoiceIdSession.this.autoCommitAfterEnroll){
				commitEnrollment();
			}else{
				callback.onEnrolled();				
			}
			NvslVoiceIdSession.this.autoCommitAfterEnroll=false;
			NvslVoiceIdSession.this.createNewVoiceprint=false;			
	    }

	   // Stops audio and reports the error. enrollPending and the voiceprint created for this run
	   // are left as they are.
	   @Override
	   public final void onError(NVSLError error)
	   {
			if(NvslVoiceIdSession.this.audioInfo!=null){
				Log.i(LOG_TAG, "ProcessedAudio="+NvslVoiceIdSession.this.audioInfo.processedAudio
					+" ProcessedSpeech="+NvslVoiceIdSession.this.audioInfo.processedSpeech
					+" SpeechLevel="+NvslVoiceIdSession.this.audioInfo.speechLevel
					+" SNR="+NvslVoiceIdSession.this.audioInfo.snr
					+" SaturationLevel="+NvslVoiceIdSession.this.audioInfo.saturationLevel
					+" TotalAudioDuration="+NvslVoiceIdSession.this.audioInfo.totalAudioDuration);			
			}
			Log.i(LOG_TAG, "NVSLIdentifier enrollment/adaption error: " + error.getReason());
			stopAudio();			
			callback.onEnrollError(error);
	   }
	};

	/**
	 * Every entry's voiceId is stripped of its timestamp suffix in place before the result is
	 * passed on, so callers see plain tags: "home_<stamp>" becomes "home".
	 */
	private NVSLIdentifier.ResultListener resultListener = new NVSLIdentifier.ResultListener()
	{
	   @Override
	   public final void onResult(NVSLResult result) 
	   {				   
			if(NvslVoiceIdSession.this.audioInfo!=null){
				Log.i(LOG_TAG, "ProcessedAudio="+NvslVoiceIdSession.this.audioInfo.processedAudio
					+" ProcessedSpeech="+NvslVoiceIdSession.this.audioInfo.processedSpeech
					+" SpeechLevel="+NvslVoiceIdSession.this.audioInfo.speechLevel
					+" SNR="+NvslVoiceIdSession.this.audioInfo.snr
					+" SaturationLevel="+NvslVoiceIdSession.this.audioInfo.saturationLevel
					+" TotalAudioDuration="+NvslVoiceIdSession.this.audioInfo.totalAudioDuration);
			}	
			stopAudio();
			for(NVSLResult.Speaker speaker :result.getSpeakers()){
				for(NVSLResult.IdentEntry entry: speaker.getIdentEntries()){
					String vpTag_with_time = entry.voiceId;
					int pos = vpTag_with_time.lastIndexOf(VOICE_TAG_SEPARATOR);
					String vpTag_without_time = vpTag_with_time.substring(0, pos);
					entry.voiceId=vpTag_without_time;
				}
			}
	   		// With no speaker, or a first speaker with no entry, only the result is passed on.
	   		NVSLResult.IdentEntry speakerEntry = result.getSpeakers().isEmpty() || result.getSpeakers().get(0).getIdentEntries().isEmpty()
	   				? null : result.getSpeakers().get(0).getIdentEntries().get(0);
	   		if(speakerEntry!=null){
				Log.i(LOG_TAG, "NVSLIdentifier identification Result : "+ speakerEntry.voiceId
							+" RS="+speakerEntry.rawScore
							+" MS="+speakerEntry.mappedScore);
	   		}
	   		callback.onIdentifyResult(NvslVoiceIdSession.this.audioInfo, result);
	   }
	
	   // Stops audio and passes the last signal statistics, which may be null, together with the
	   // error.
	   @Override
	   public final void onError(NVSLError error) 
	   {
			if(NvslVoiceIdSession.this.audioInfo!=null){
				Log.i(LOG_TAG, "ProcessedAudio="+NvslVoiceIdSession.this.audioInfo.processedAudio
					+" ProcessedSpeech="+NvslVoiceIdSession.this.audioInfo.processedSpeech
					+" SpeechLevel="+NvslVoiceIdSession.this.audioInfo.speechLevel
					+" SNR="+NvslVoiceIdSession.this.audioInfo.snr
					+" SaturationLevel="+NvslVoiceIdSession.this.audioInfo.saturationLevel
					+" TotalAudioDuration="+NvslVoiceIdSession.this.audioInfo.totalAudioDuration);			
			}
			Log.i(LOG_TAG, "NVSLIdentifier identification error: " + error.getReason());
			stopAudio();
			callback.onIdentifyError(NvslVoiceIdSession.this.audioInfo, error);
	   }
	};		
}
