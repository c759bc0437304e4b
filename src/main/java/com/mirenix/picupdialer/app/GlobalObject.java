/*
 * Keeps process-wide state for outgoing calls and incoming push messages behind plain getters and
 * setters, reachable through the static getInstance accessor. Push messages wait in a FIFO queue
 * of PushData records, while one more record is held apart as the push-back entry with its own
 * image bytes. Flags for answered, aborting, last call ended and call in progress are set and read
 * by separate callers, so their meaning depends on the order those callers use. The outgoing call
 * details hold the number, name, image, skin color and input text shown for the call.
 */
package com.mirenix.picupdialer.app;

import android.app.Application;
import android.content.ComponentName;
import android.os.PowerManager;
import android.view.View;

import com.mirenix.picupdialer.app.model.User;
import com.mirenix.picupdialer.app.network.MessageDTO;
import com.mirenix.picupdialer.app.util.SwapRingtone;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class GlobalObject extends Application {
    private static GlobalObject singleton = null;
    private int currentColor;
    private String isPicUpUser;

    /**
     * FIFO order: AddPush appends at the tail and GetFirstPush reads the head without removing it.
     */
    Queue<PushData> m_pushArray = new LinkedList<PushData>();
    /**
     * Held apart from the queue; queue operations such as RemovePushQueue leave it untouched.
     */
    PushData m_pushBack = null;

    int outgoingSkinColor = 0;
    String outgoingInputText = "";
    private OutgoingCallWindowManager outGoingCallWindowManager;
    boolean pushBack = false;
    boolean callIsAnswered = false;
    boolean abortCall = false;
    String outgoingName = "";
    String outgoingNumber = "";
    /**
     * Image arrays are stored by reference as passed, so later changes to the same array show
     * through the getters.
     */
    byte[] outgoingImage = null;
    byte[] pushBackImage = null;

    PowerManager.WakeLock screenLock;

    /**
     * Record of one push message, with the view, volume levels, wake lock and foreground component
     * stored alongside it. As a non-static inner class it can only be created through a
     * GlobalObject instance, for example globalObject.new PushData().
     */
    public class PushData {
        private MessageDTO message = null;
        private View preCallView = null;
        /**
         * Defaults of 7 for music volume and 3 for ring volume apply until the setters are called.
         */
        private int musicVolume = 7;
        private int ringVolume = 3;
        private PowerManager.WakeLock screenLock;
        private ComponentName currentActivity;

        public void SetMessage(MessageDTO m)
        {
            message = m;
        }

        public MessageDTO GetMessage()
        {
            return message;
        }

        public void SetPreCallView(View v)
        {
            preCallView = v;
        }

        public View GetPreCallView()
        {
            return preCallView;
        }

        public void SetMusicVolume(int vol)
        {
            musicVolume = vol;
        }

        public int GetMusicVolume()
        {
            return musicVolume;
        }

        public void SetRingVolume(int vol)
        {
            ringVolume = vol;
        }

        public int GetRingVolume()
        {
            return ringVolume;
        }
        public void SetCurrentActivity(ComponentName s)
        {
        	currentActivity = s;
        }
        
        public ComponentName GetCurrentActivity()
        {
        	return currentActivity;
        }
        
        void SetScreenLock(PowerManager.WakeLock sl)
        {
        	screenLock = sl;
        }
        
        PowerManager.WakeLock GetScreenLock()
        {
        	return screenLock;
        }
    }

    SwapRingtone swapRingtone = null;

    /**
     * Starts true, so before any call is tracked the previous call counts as ended.
     */
    boolean isLastCallEnded = true;
    private boolean isCallInProgress = false;
    private boolean isWhatsAppMode = false;

    private ArrayList<User> smsUserList;

    /**
     * Lazily creates one instance with new on the first call and returns that same instance
     * afterwards; nothing else here sets the singleton field.
     */
    public static  GlobalObject getInstance() {
        if (singleton == null) {
            singleton = new GlobalObject();
        }
        return singleton;
    }

    GlobalObject getApplication() {
        return this;
    }

    public void setCurrentColor(int color) {
        currentColor = color;
    }

    public int getCurrentColor() {
        return currentColor;
    }

    public void SetOutgoingNumber(String number)
    {
        outgoingNumber = number;
    }

    public String GetOutgoingNumber()
    {
        return outgoingNumber;
    }

    public void SetOutgoingName(String name)
    {
        outgoingName = name;
    }
    public String GetOutgoingName()
    {
        return outgoingName;
    }

    public void SetOutgoingImage(byte[] image)
    {
        outgoingImage = image;
    }

    public byte[] GetOutgoingImage()
    {
        return outgoingImage;
    }

    public void SetPushBackImage(byte[] image)
    {
        pushBackImage = image;
    }

    public byte[] GetPushBackImage()
    {
        return pushBackImage;
    }

    public void SetScreenLock(PowerManager.WakeLock sl)
    {
        screenLock = sl;
    }
    
    public PowerManager.WakeLock GetScreenLock()
    {
        return screenLock;
    }

    public void SetOutgoingSkinColor(int color) { outgoingSkinColor = color; }
    public int GetOutgoingSkinColor() { return outgoingSkinColor; }

    public void SetOutgoingInputText(String inputText) { outgoingInputText = inputText; }
    public String GetOutgoingInputText() { return outgoingInputText; }

    public void setOutGoingCallWindowManager(OutgoingCallWindowManager outGoingCallWindowManager){
        this.outGoingCallWindowManager = outGoingCallWindowManager;
    }

    public OutgoingCallWindowManager getOutgoingCallWindowManager(){
        return outGoingCallWindowManager;
    }

    public void SetCallIsAnswered(boolean answered) { callIsAnswered = answered; }
    public boolean IsCallAnswered() { return callIsAnswered; }

    //True when user explicitly abort the outgoing call.
    public void SetAbortingCall(boolean abort) { abortCall = abort; }
    public boolean IsAbortingCall() { return abortCall; }

    public void SetPushBackData(PushData push)  { m_pushBack = push; }
    public PushData GetPushBackData() { return m_pushBack; }

    public void SetSwapRingtoneRef(SwapRingtone ref) { swapRingtone = ref; }
    public SwapRingtone GetSwapRingtoneRef() { return swapRingtone; }

    //Add PUSH data for future processing.
    public void AddPush(PushData push)
    {
        // Null pushes are ignored rather than stored.
        if (push != null)
            m_pushArray.add(push);
    }

    //Remove PUSH data
    public void RemovePush(PushData push)
    {
        // Removes the first queue entry equal to push. PushData does not override equals, so only
        // that same object matches, and an absent object changes nothing.
        if (push != null)
            m_pushArray.remove(push);
    }

    public void RemovePushQueue()
    {
        m_pushArray.clear();
    }

    //Get first/next element in PUSH queue
    public PushData GetFirstPush()
    {
        // Returns null on an empty queue and leaves the head in place.
        return m_pushArray.peek();
    }

    //Remove all PUSH data from queue except the last data.
    public void RemovePushQueueExceptLast()
    {
        // Drops the head until one entry remains. With four queued pushes, three are removed and
        // the newest stays. An empty queue is left as is.
        while (m_pushArray.size() > 1)
        {
            PushData first = m_pushArray.peek();
            this.RemovePush(first);
        }
    }
    
    //Get last element in PUSH queue
    public PushData GetLastPush()
    {
        if (m_pushArray.size() == 0) return null;
        
        // A Queue has no index access, so the entries are copied into a list to read the last one;
        // each call costs a full copy.
        List tempArr = new ArrayList(m_pushArray);
        int lastIndex = tempArr.size() - 1;
        PushData last = (PushData) tempArr.get(lastIndex);
        
        return last;
    }

    //Return the number of PUSH messages right now
    public int GetPushCount()
    {
        return m_pushArray.size();
    }
    
    //True when the last call has ended.
    public void SetLastCallEnded(boolean ended) { isLastCallEnded = ended; }
    public boolean IsLastCallEnded() { return isLastCallEnded; }

    public boolean getIsCallInProgress() {
        return isCallInProgress;
    }

    public void setIsCallInProgress(boolean callIsActive) {
        isCallInProgress = callIsActive;
    }

    public boolean isWhatsAppMode() {
        return isWhatsAppMode;
    }

    public void setWhatsAppMode(boolean isWhatsAppMode) {
        this.isWhatsAppMode = isWhatsAppMode;
    }

    public ArrayList<User> getSmsUserList() {
        return smsUserList;
    }

    public void setSmsUserList(ArrayList<User> smsUserList) {
        this.smsUserList = smsUserList;
    }

    public void setIsPicUpUser(String isPicUpUser){
        this.isPicUpUser = isPicUpUser;
    }
    public String getIsPicUpUser(){
        return isPicUpUser;
    }

}
