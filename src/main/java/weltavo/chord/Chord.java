/*
 * Runs one node of a Chord-style ring: a server answers ring and storage commands from other
 * nodes, while client-side Peer calls join the ring, keep the successor and predecessor current
 * and refresh the finger table. startChordSync must run first: it starts the server, waits for the
 * bootstrap peer, learns the successor, notifies it and then starts a background loop that calls
 * stabilize, fixFingers and checkPredecessor every PERIODICAL_DELAY ms. The fingerlist array and
 * the predecessor field are shared between the server callbacks, the background loop and
 * asynchronous Peer callbacks. When the instance is a ChordDHT, storage commands and predecessor
 * changes are passed to it.
 */
package weltavo.chord;

import java.util.Iterator;

public abstract class Chord implements IfcNode {

	/**
	 * Highest finger index fixFingers uses; finger k targets this node's id plus 2^(k-1).
	 */
	public static final int FINGER_MAX = 63;
	/**
	 * Size of fingerlist: index 0 holds the successor, indices 1..FINGER_MAX hold fingers.
	 */
	public static final int FINGER_RESERVED = 64;
	public static final int PERIODICAL_DELAY = 2500;

	/**
	 * Transport templates; tcPattern is handed to every Peer this node creates to reach other
	 * nodes.
	 */
	private IfcTransportServer tsPattern;
	protected IfcTransportClient tcPattern;
	
	private IfcTransportServer ts;
	private String myIp;
	private Short myPort;
	private String peerIp;
	private Short peerPort;
	private Peer discovery;
	/**
	 * Set before each asynchronous findSuccessor in the ring walk and cleared by its callback; the
	 * walking thread polls it.
	 */
	private volatile Boolean waiting;
	/**
	 * Shared poll flag: startChordSync uses it while waiting for the bootstrap peer and
	 * loopThroughPeersLocalSync uses it to run its walk.
	 */
	private volatile boolean masterLoop;
	public IfcCallback onNeighbourChange;
	private boolean failed;
	
	
    protected ID myID = null; //Must be not null
    private ID fingerlist[];
	private ID predecessor;    
    /**
     * Index of the last finger refreshed; fixFingers advances it before each use, so it cycles
     * through 1..FINGER_MAX.
     */
    private int nextFingerFix;
	

	public Chord(String myIp,
				final Short myPort,
				String peerIp,
				final Short peerPort,
	
				IfcTransportServer ts,
				IfcTransportClient tc) {
		
		// The server and client used here are copies made by cclone; the running server ts is a
		// further copy of the stored pattern.
		tsPattern=(IfcTransportServer)ts.cclone();		
		tcPattern=(IfcTransportClient)tc.cclone();
		this.ts=(IfcTransportServer)tsPattern.cclone();
		
		this.myIp=myIp;
		this.myPort=myPort; 
		this.peerIp=peerIp;
		this.peerPort=peerPort;
	
		this.myID=new ID(this.myIp, this.myPort);
		
		//First entry is the successor
	    this.fingerlist = new ID[FINGER_RESERVED];
	    this.fingerlist[0] = null;
	    
	    this.predecessor=null;
	    
	    this.nextFingerFix = 0;
	    	    	    
	}
		
	/**
	 * Keeps the stabilizer thread looping; isRuning reports it.
	 */
	private boolean stabilizerThreadActive;

	
	/**
	 * 
	 * @param from is open
	 * @param to is right-closed
	 */
	public static boolean sphereIntervalBelongRightClosed(Long id,Long from,Long to){
		// Ring interval (from, to]; when from > to it wraps past the top. Example: from=10, to=20
		// accepts 20 but not 10; from=50, to=5 accepts 60 and 3 but not 30. If from equals to, no
		// id is accepted.
		if (from<=to)
			return (id>from)&&(id<=to);
		else
			return (id>from)||(id<=to);
	}

	/**
	 * 
	 * @param from is open
	 * @param to is open
	 */
	public static boolean sphereIntervalBelongOpen(Long id,Long from,Long to){
		// Same as the right-closed test but excludes to: from=10, to=20 accepts 15 but not 20;
		// from equal to to accepts nothing.
		if (from<=to)
			return (id>from)&&(id<to);
		else
			return (id>from)||(id<to);
	}

	public boolean startChordSync(){
		final Chord chord=this;
		// Each incoming request arrives as a command name and a string argument; the reply goes
		// through the callback object passed with the request, with the same command name as its
		// first argument.
		ts.startService(myPort,new IfcCallback(){
			public void success(String command, String argument, Object callback){				
				IfcCallback cb=(IfcCallback)callback;
				clog("Received request: "+command+"("+argument+")");
				if (command.equals("getId")){
					cb.success("getId", getId().toString(),null);
				} else if (command.equals("findSuccessor")){					
					// findSuccessor returns null when no successor is known, 0 when the id is
					// outside (this node, successor], or otherwise the successor id.
					Long requestId=Long.valueOf(argument);
					Long successorFound=findSuccessor(requestId);
					if (successorFound!=null){
						if (successorFound!=0){
							clog("findSuccessor");	
							cb.success("findSuccessor", successorFound.toString(),null);
						} else if (successorFound!=1){
							clog("findSuccessorNotFound");	
							cb.success("findSuccessorNotFound", closestPrecedingNode(Long.valueOf(argument)).toString(),null);
						} else //command not understood 
							cb.failure(new ChordException("command not understood"), null);									
					} else
						cb.success("findSuccessorNewNode","",null); 
				} else if (command.equals("ping")){
					cb.success("ping",Boolean.valueOf(ping()).toString(),null);
				} else if (command.equals("closestPrecedingNode")){
					cb.success("closestPrecedingNode", closestPrecedingNode(Long.valueOf(argument)).toString(),null);
				} else if (command.equals("cNotify")){
					cb.success("cNotify", cNotify(Long.valueOf(argument)).toString(),null);
				} else if (command.equals("getPredecessor")){						
					if (predecessor!=null)							
						cb.success("getPredecessor", getPredecessor().toString(), null);
					else
						cb.success("getPredecessor", null, null);
				} else if (command.equals("dhtRedistribute")){
					if (chord instanceof ChordDHT){
						ChordDHT chordDHT=(ChordDHT)chord;
						chordDHT.redistributeLocalStorage(new ID(Long.valueOf(argument)));
						cb.success("dhtRedistribute",null,null);
					} else
						clog("No such dht command: "+command+"("+argument+")");					
				} else if (command.equals("dhtStore")){
					if (chord instanceof ChordDHT){
						ChordDHT chordDHT=(ChordDHT)chord;
						String result=chordDHT.storeLocal(argument);
						cb.success("dhtStore",result,null);
					} else
						clog("No such dht command: "+command+"("+argument+")");					
				} else if (command.equals("dhtGet")){
					if (chord instanceof ChordDHT){
						ChordDHT chordDHT=(ChordDHT)chord;
						Log.i(myID+".dhtGet["+argument+"]");
						// The DHT returns an iterator of stored values; each value is sent as its
						// own success reply, and a null iterator becomes a failure with reason NOT
						// FOUND.
						Iterator<String> it=chordDHT.getLocal(argument);
						if (it!=null){
							while (it.hasNext()){
								String result=it.next();
								cb.success("dhtGet",result,null);
							}
						} else {
							cb.failure(new Exception(),"NOT FOUND");
						}
					} else
						clog("No such dht command: "+command+"("+argument+")");					
				} else if (command.equals("dhtDelete")){
					if (chord instanceof ChordDHT){
						ChordDHT chordDHT=(ChordDHT)chord;
						String result=chordDHT.deleteLocal(argument);
						cb.success("dhtDelete",result,null);
					} else
						clog("No such dht command: "+command+"("+argument+")");					
				} else {
					clog("No such command: "+command+"("+argument+")");
				}
			}
			
			public void failure(Exception e,Object reason){
				clog("Error processing RPC: "+e.toString());
			}
		});
		
		masterLoop=true;
		failed=false;
		// The Peer constructor contacts the bootstrap node; its success (carrying that node's id)
		// or failure ends the polling loop below, and failure also makes this method return false.
		Peer bootstrap=new Peer(this.peerIp,this.peerPort,new IfcCallback(){				
			public void success(String command, String argument, Object callback){
					clog("Bootstrap peer ID: "+argument);
					
					if (getId().toString().equals(argument)){
						
					}
					masterLoop=false;
			}
			public void failure(Exception e,Object reason){
				e.printStackTrace();
				masterLoop=false;
				failed=true;
			}
		},tcPattern);	
		while (masterLoop){
			clog("Awaiting bootstrap peer.getid: "+bootstrap.getId());
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}}
		if (!failed){
			// Asks the bootstrap node for the successor of this node's own id. A failure is
			// treated as having no other node, so this node becomes its own successor and starts a
			// new ring.
			bootstrap.findSuccessor(getId(),getId(), new IfcCallback(){				
				public void success(String command, String argument, Object callback){
					clog("findSuccessor: "+command+"="+argument);
					fingerlist[0]=new ID(Long.valueOf(argument));
				}	
				public void failure(Exception e,Object reason){
					clog("Connected to itself - creating a new chord network");
					fingerlist[0]=new ID(myID.getID());
				}
			});
			// Blocks until one of the two callbacks above has set the successor.
			while (fingerlist[0]==null){
				try {
					clog("Awaiting my.successorid: "+fingerlist[0]);
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();	
				}				
			}
			clog("Joined the network, successor = "+fingerlist[0]);
			Peer successor=new Peer(fingerlist[0].getID(),tcPattern);
			// Tells the successor about this node so cNotify there can adopt it as predecessor;
			// the reply is ignored.
			successor.cNotify(myID.getID(), new IfcCallback(){
				public void success(String command, String argument, Object callback){

				}
				public void failure(Exception e,Object reason){
				}
			});
			
			//Periodic stabilization thread
			stabilizerThreadActive=true;
			// Maintenance loop: after each delay it corrects the successor, refreshes one finger,
			// then checks the predecessor. stopChord clears the flag; the loop exits after its
			// current round.
			new Thread(){
				public void run(){
					while (stabilizerThreadActive){				
						try {
							Thread.sleep(PERIODICAL_DELAY);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						stabilize();
						fixFingers();
						checkPredecessor();
					}
				}
			}.start();
			return true;
		} else
			return false;
	}
	
	public void startChordAsync(final IfcCallback callback){
		new Thread(){
			public void run(){
				// Runs the blocking join on its own thread and reports OK or a ChordException
				// named FAILED to the optional callback.
				boolean status=startChordSync();
				if (callback!=null)
					if (status)
						callback.success("OK", "",null);
					else
						callback.failure(new ChordException("FAILED"),"");
			}
		}.start();
	}

	public void stopChord(){		
		// The DHT is told first, while the server is still answering requests.
		if (this instanceof ChordDHT){
			((ChordDHT)this).onLeaveDHT();
		}
		ts.stopService();
		stabilizerThreadActive=false;
	}
	
	public String getIdHexString(){
		return myID.toString();
	}
		
	/**
	 * Returns the predecessor's numeric id, or null; getPredecessorID returns the ID object
	 * itself.
	 */
	public Long getPredecessor(){
		if (this.predecessor==null){
			clog("My predecessor: null");		
			return null;
		} else{
			clog("My predecessor: "+this.predecessor.getID());
			return this.predecessor.getID();
		}
	}
	
	public ID getPredecessorID(){
		return this.predecessor;
	}
	
	public ID getSuccessor(){
		return fingerlist[0];
	}
	
	/**
	 * 
	 * @return Returns true if this node is alive.
	 */
	private boolean ping(){
		return true;
	}
	
	/**
	 * 
	 * @param id
	 * @return Returns this node's successor if id is between this node and successor. Returns 0 if not found, null if there is no successor yet.
	 */
	private Long findSuccessor(Long id){
		// Answers only from this node's own successor; it does not forward the lookup.
		if (fingerlist[0]==null)
			return null;
		else {
			ID successor=fingerlist[0];
			if (sphereIntervalBelongRightClosed(id, getId(), successor.getID()))
				return successor.getID();
			else
				return (long)0;
		}
	}
	
	/**
	 * 
	 * @param id
	 * @return Returns the finger table entry which most immediately precedes id.
	 */
	private Long closestPrecedingNode(Long id){
		ID successor=fingerlist[0];
		
		if (fingerlist.length>0){
			// Scans from the highest finger index down and returns the first entry lying strictly
			// between this node and id, falling back to the successor.
			for(int i=fingerlist.length-1;i>=0;i--){
				if ((fingerlist[i]!=null)&&(sphereIntervalBelongOpen(fingerlist[i].getID(), getId(),id)))
					return fingerlist[i].getID();
			}
			return successor.getID();
			
		} else
			return successor.getID();
	}
	
	private Boolean cNotify(Long id){
		clog("cNotify predecessor: "+(predecessor==null?"null":predecessor.getID())+" id: "+id);
		// Adopts id as predecessor when none is known, when id lies in (predecessor, this node),
		// or when the predecessor is this node itself and id is another node. Example: predecessor
		// 100, this node 300; id 200 is adopted, id 50 is refused.
		if ((predecessor==null||sphereIntervalBelongOpen(id, predecessor.getID(), myID.getID()))
				||(myID.getID().equals(predecessor.getID())&&!(myID.getID().equals(id)))){
			predecessor=new ID(id);
			if (this instanceof ChordDHT){
				ChordDHT chordDHT=(ChordDHT)this;
				// Lets the DHT move entries to the new predecessor after the change.
				chordDHT.redistributeLocalStorage(predecessor);
			}
			callOnNeighbourChange();
			clog("return true;");
			return true;
		} else 
			return false;
	}
	
	/**
	 * 	Periodically asks the successor for its predecessor
	 *	to learn about nodes which joined between this node
	 *	and the successor, then notifies the successor.
	 */
	private void stabilize(){
		ID successor=fingerlist[0];
			Peer successorPeer=new Peer(successor.getID(), tcPattern);
			successorPeer.getPredecessor(new IfcCallback(){
				public void success(String command, String argument, Object callback){
					Peer newSuccessorPeer=successorPeer;					
					if (command.equals("getPredecessor")){
						if (argument!=null){
							Long succPred=Long.valueOf(argument);
							// Adopts the successor's predecessor when it lies strictly between
							// this node and the successor, or when the successor is still this
							// node, as it is after founding a new ring.
							if (sphereIntervalBelongOpen(succPred,getId(),successor.getID())||successor.getID().equals(getId())){
								fingerlist[0]=new ID(succPred);
								callOnNeighbourChange();
								clog("Changed my successor to: "+succPred);
								newSuccessorPeer=new Peer(succPred,tcPattern);
							} 
						}
						// Notifies whichever node is now the successor, which may be the one just
						// adopted.
						newSuccessorPeer.cNotify(myID.getID(), new IfcCallback(){
							public void success(String command, String cargument, Object callback){
								clog("I have notified successful: "+successorPeer.getId()+" boolean: "+cargument);
							}
							public void failure(Exception e,Object reason){
							}
						});
					} else {
						clog("Cannot getPredecessor:");
					}
				}	
				public void failure(Exception e,Object reason){
					Log.i("getPredecessor failure: stabilize:"+Log.idFormat(getId())+" peer:"+Log.idFormat(successorPeer.getId()));
					// An unreachable successor is dropped from every table slot and replaced by
					// removeFailedID.
					removeFailedID(successorPeer.getId());
					System.out.println(debugInfoJSON());
				}			
			});
	}

	/**
	 * 	Periodically refresh finger table entries.
	 * 	(nextFingerFix stores the index of the next finger to fix)
	 */
	private void fixFingers(){
		nextFingerFix++;
		if (nextFingerFix>FINGER_MAX){
			nextFingerFix=1;
		}

		final int fingerToFix=nextFingerFix;
		// Finger k looks up this id plus 2^(k-1): k=1 looks up id+1, k=3 looks up id+4. The lookup
		// starts at this node, and the result goes into slot k.
		final Long idToFind=getId()+(1L<<(fingerToFix-1));
		final Peer requestPeer=new Peer(getId(), tcPattern);
		requestPeer.findSuccessor(idToFind, getId(), new IfcCallback(){
			public void success(String command, String argument, Object callback){		
				fingerlist[fingerToFix] = new ID(Long.valueOf(argument));
			}	
			public void failure(Exception e,Object reason){
				// The callback's reason is the id of the peer that failed, and that id is removed
				// from the table.
				removeFailedID((Long)reason);
				Log.i("fixFingers findSuccessor failure on peer: "+Log.idFormat((Long)reason)+"; finger:"+fingerToFix+"; node:"+Log.idFormat(getId())+"; idToFind:"+Log.idFormat(idToFind));
			}		
		});			
	}
	
 	private void removeFailedID(long failedId){
 		System.out.println("removed: "+new ID(failedId).toString());
		// Every slot holding the failed id is cleared, the successor included.
		for (int i=0;i<fingerlist.length;i++){
			if (fingerlist[i]!=null)
				if (fingerlist[i].getID().equals(failedId))
					fingerlist[i]=null;
		}
		// A cleared successor is replaced by the lowest-index finger still present; if none is
		// left, this node becomes its own successor.
		if (fingerlist[0]==null){
			for (int i=1;i<fingerlist.length&&fingerlist[0]==null;i++){
				if (fingerlist[i]!=null)
					fingerlist[0]=fingerlist[i];
			}
			callOnNeighbourChange();
		}
		if (fingerlist[0]==null){
			fingerlist[0]=myID;
			callOnNeighbourChange();
		}
	}

	/**
	 * 	Pings the predecessor and clears it
	 * 	if it does not respond.
	 */
	private void checkPredecessor(){
		// The predecessor is forgotten only when the ping fails; cNotify can then accept a new
		// one.
		if (predecessor!=null){
		Peer pred=new Peer(predecessor.getID(), tcPattern);
			pred.ping(new IfcCallback(){
				public void success(String command, String argument, Object callback){}
				public void failure(Exception e,Object reason){				
					predecessor=null;
					callOnNeighbourChange();
				}
	
			});
		}
	}

	private void callOnNeighbourChange(){
		if (this.onNeighbourChange!=null) {
			// Listeners run on a new thread and read the successor and predecessor when it runs,
			// not when the change happened.
			new Thread(){
				public void run(){
					String s=getSuccessor()==null?null:getSuccessor().toString();
					String p=getPredecessor()==null?null:getPredecessorID().toString();
					Chord.this.onNeighbourChange.success(s,p,null);
				}
			}.start();
		}
	}

	/**
	 * 	Walks the ring from this node, calling each for every peer
	 * 	and finish when the walk gets back to this node.
	 */
	public void loopThroughPeers(final IfcCallback each,final IfcCallback finish){
		// If the node is not running, finish is called at once with a message instead of walking
		// the ring.
		if (isRuning()){					
			new Thread(){
				public void run(){
					loopThroughPeersLocalSync(myID,each,finish);
				}
			}.start();
		} else {
			finish.success("Chord not runing","",null);
		}
				
	}
	
	private void loopThroughPeersLocalSync(final ID start,final IfcCallback each,final IfcCallback finish){
		// Sets the same flag that startChordSync polls, so the walk and the join wait share it.
		masterLoop=true;
		discovery=new Peer(start.getID(),tcPattern);			
		while (masterLoop){
			waiting=true;
			// Asks the current node for the successor of its own id plus 1, which is its immediate
			// successor, and moves discovery to that node.
			discovery.findSuccessor(1+discovery.getPeerIdOffline().getID(),discovery.getPeerIdOffline().getID(), new IfcCallback(){				
				public void success(String command, String argument, Object callback){
					final ID next=new ID(Long.valueOf(argument));
					waiting=false;
					discovery=new Peer(next.getID(),tcPattern);							
					new Thread(){public void run(){each.success("NEXT", next.getID().toString(),null);}}.start();

				}		
				public void failure(Exception e,Object reason){
					waiting=false;
					masterLoop=false;
					finish.failure(e,"Error: "+discovery.getPeerIdOffline().toString());	
				}
			});
			// Polls every 300 ms until the callback answers.
			while (waiting){
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// The walk stops once it has come back to the node it started from, e.g. A to B to C
			// and back to A.
			if (start.getID().equals(discovery.getPeerIdOffline().getID())){
				masterLoop=false;
				finish.success("FINISH", "", null);
			}
		}
	}
	
	public boolean isRuning() {
		return stabilizerThreadActive;
	}
	
	public String getMyIp() {
		return myIp;
	}
	
	public Long getId() {
		return myID.getID();
	}
	
	private synchronized void clog(String s) {
	}

	public synchronized String debugInfo(){
		return "ID: "+myID+"; successor: "+fingerlist[0]+"; predecessor: "+predecessor;		
	}
	
	public synchronized String debugInfoJSON(){
		StringBuilder str=new StringBuilder();
		boolean first=true;
		for(int i=0;i<fingerlist.length;i++){
			if (fingerlist[i]!=null){
				if (!first){
					str.append(", ");					
				} else
					first=false;

					
				// Rebuilds the key each finger targets; for index 0, Math.pow(2,-1) is 0.5 and
				// casts to 0, so the successor entry is keyed by this node's own id.
				Long succOfKey=getId()+(long)Math.pow(2,(i-1));
				ID succOfKeyID=new ID(succOfKey);
				str.append("{\""+succOfKeyID+"\":\""+fingerlist[i]+"\"}");
			}
		}
		// Empty slots are skipped, so the fingers array lists only filled entries.
		return "{\"id\":\""+myID+"\", \"succ\":\""+fingerlist[0]+"\", \"pred\":\""+predecessor+"\", \"fingerFix\":\""+String.format("%02d",nextFingerFix)+"\", \"fingers\":["+str.toString()+"]}";
	
	}

}
