package com.elbelio.hvm.mms;

import java.net.Socket;

public class CThreadManager {

    //
    // constant
    //
    private static final int MAX_THREAD_NUM=8;     // thread max number

    //
    // instance variable
    //
    private Thread threadList[];
    /**
     * Parallel arrays indexed by slot id, 0 to 7.
     */
    private int threadState[];

    //
    // Thread status 
    //
    private static final int THREAD_STATE_FREE=0;
    private static final int THREAD_STATE_RESERVED=1;
    private static final int THREAD_STATE_RUNNING=2;

    //
    // CThreadManiger initialization
    //
    public CThreadManager() {
      //
      // array initialize
      //
        threadList = new Thread[MAX_THREAD_NUM];
        threadState = new int[MAX_THREAD_NUM];
        //
        // threadList initialize
        //
        int i;
        for(i=0; i<MAX_THREAD_NUM; i++) {
            threadState[i]=THREAD_STATE_FREE;
        }
    }

    /**
     * attach: 
     *        start thread and attach request
     * at the beginning:
     *		1.reserve request
     * at the end:
     *		5.return thread number
     * @param s socket
     */
    public synchronized int attach(Socket s, CLogWrite log, CConfigFileReadMg conf) {
    
        int id;

      //
      // receive request
      //
        /* STEP 0 */
        if((id=reserve())<0) {
            // -1 means all eight slots hold live threads.
            return -1;
        }
        
        /* STEP 1 */
        try {
            threadList[id] = new Thread(new CReqManager(s, log, conf)); 
		}
        catch(Exception e) {
            threadState[id]=THREAD_STATE_FREE;
            return -1;
        }
        /* STEP 2 */
        threadList[id].start();

        /* STEP 3 */
        threadState[id]=THREAD_STATE_RUNNING;

        return id;        
    }
  
    //
    // reserve request
    //
    private synchronized int reserve() 
    {
        int i; 

        //
        // search in free state
        //
        for(i=0; i<MAX_THREAD_NUM; i++) {
            if(threadState[i]==THREAD_STATE_FREE) {
                // Marking the slot before returning keeps two callers from getting the same slot.
                threadState[i]=THREAD_STATE_RESERVED;
                return i;
            }
        }
        //
        // correct thread status
        //
        int id;
        if((id=correct())>=0) {
            threadState[id]=THREAD_STATE_RESERVED;
            return id;
        }
        else {
            return -1;
        }
  }

    //
    // thread status correct 
    //
    public synchronized int correct() 
    {
        //
        // is it DEAD ?
        //
        /* STEP 1 */
        int id=-1;
        for(int i=0; i<MAX_THREAD_NUM; i++) {
            // Free and reserved slots are skipped. A reserved slot may not hold a started thread
            // yet, and its list entry can still be null.
            if(threadState[i]!=THREAD_STATE_RUNNING)    continue;
            // A dead thread's join returns at once. Only slots whose thread has ended are freed,
            // so a live request keeps its slot.
            if(!threadList[i].isAlive()) {
                try{
                    threadList[i].join();
                }
                catch(InterruptedException e) {
                    //
                    // retry
                    //
                    i--; continue;
                }
                //
                // status change
                //
                /* STEP 2 */
                threadState[i]=THREAD_STATE_FREE;
                // Returns the lowest freed slot, or -1 if none. Any other freed slots stay FREE
                // for later callers.
                if(id==-1) {
                    id=i;
                }
            }
        }
        return id;
    }

}
