/*
 * Connects to a remote agent over a plain socket or an SSL socket, then starts three threads: a
 * receiver, a notifier and a poll thread. The receiver is a second IOService built by the
 * four-argument constructor, sharing the input stream and both buffers. Its run loop cuts the byte
 * stream into packets and routes them: those whose request-id field is zero go to notifyBuf for
 * NotifyHandleThread, and all others go to recBuf. sendAndReceive writes a request, arms
 * IOTimeoutThread with the request id, and polls recBuf until a packet with that id or the
 * monitor's timeout packet appears. When reading ends, the agent is marked IO_DOWN and every later
 * send fails with code 902.
 */
package jalterix;

import COM.claymoresystems.ptls.SSLContext;
import COM.claymoresystems.ptls.SSLSocket;

import jalterix.concurrent.CopyOnWriteArrayList;
import jalterix.message.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.LinkedList;

import tool.Debug;
import tool.Tool;

/**外部数据访问和传送的服务类
 *
 */
 public class IOService implements Runnable {
    Socket so;
    BufferedInputStream in;
    BufferedOutputStream out;
    Agent agent;
    CopyOnWriteArrayList recBuf; //接受读取到的同步数据
    CopyOnWriteArrayList notifyBuf; // 接受未读取到的其他数据,此时读取到的数据为通知消息
    NotifyHandleThread notifyObj;
    Thread notifyThread;
    Thread recThread;
    IOTimeoutThread threadIOTimeoutMonitor;
    SESPollThread sesObj;
    Thread sesThread;
    /**
     * Holds the unparsed tail of earlier reads, from a packet's first marker byte to the chunk's
     * end; handleReadByte prepends it to the next chunk and sets it to null once a chunk ends
     * exactly on a packet boundary.
     */
    byte[] leftbyte;
    /**初始化变量
     * @param agent
     * @param in
     * @param recBuf
     * @param notifyBuf
     */
    public IOService(Agent agent, BufferedInputStream in, CopyOnWriteArrayList recBuf, CopyOnWriteArrayList notifyBuf) {
        // Builds the receiver-side instance: it has no socket or output stream, and its timeout
        // monitor is created but never started here.
        this.threadIOTimeoutMonitor = new IOTimeoutThread(this);
        this.in = in;
        this.agent = agent;
        this.recBuf = recBuf;
        this.notifyBuf = notifyBuf;
    }
    /**初始化变量
     * @param agent
     * @param ip
     * @param port
     * @throws IOException
     */
    public IOService(Agent agent, String ip, int port) throws IOException {
        this.threadIOTimeoutMonitor = new IOTimeoutThread(this);
        // Root certificates and the client key file are read as classpath resources beside this
        // class; any failure is printed and rethrown as an IOException with no cause attached.
        if (agent.useSSL) {
            SSLContext ctx = new SSLContext();
            try {
                ctx.loadRootCertificates(IOService.class.getResource(this.root).openStream());
                ctx.loadEAYKeyFile(IOService.class.getResource(this.keyfile).openStream(), this.password);
            } catch (Exception e) {
                e.printStackTrace();
                throw new IOException();
            }
            // 先使用58630端口尝试，如果连接不上，那么使用port端口尝试
            try {
                so = new SSLSocket(ctx, ip, 58630);
            }catch(Exception ex) {
                ex.printStackTrace();
                if (so != null)
                    so.close();
                System.out.println("default ssl port failed, try "+port);
                try{
                    so = new SSLSocket(ctx, ip, port);
                }catch(Exception ex1) {
                    throw new IOException(ex1.toString());
                }
            }
        } else {
            so = new Socket(ip, port);
        }
        if (so instanceof SSLSocket) {
            System.out.println(ip + ": use ssl connection");
        }
        // The monitor starts paused and blocks until the first setReqId, so starting it before the
        // streams exist is harmless.
        threadIOTimeoutMonitor.start();
        threadIOTimeoutMonitor.setPriority(Thread.MIN_PRIORITY);
        this.agent = agent;
        this.in = new BufferedInputStream(so.getInputStream());
        this.out = new BufferedOutputStream(so.getOutputStream());
        // Fresh buffers for each connection: the receiver adds to them, while sendAndReceive and
        // the notifier remove from them.
        recBuf = new CopyOnWriteArrayList(new LinkedList());
        notifyBuf = new CopyOnWriteArrayList(new LinkedList());
        recThread = new Thread(new IOService(agent, in, recBuf, notifyBuf), "receiver");
        notifyObj = new NotifyHandleThread(agent, notifyBuf,agent.evtObservable);
        notifyThread = new Thread(notifyObj, "notifier");
        sesObj=new SESPollThread(agent);
        sesThread=new Thread(sesObj);
        sesThread.setPriority(Thread.MAX_PRIORITY);
        // The threads are started only after in, out and both buffers are assigned, because the
        // receiver and the notifier use them straight away.
        recThread.start();
        notifyThread.start();
        sesThread.start();
    }
    private final String root = "rootca.pem";
    private final String random = "random.pem";
    private final String keyfile = "client.pem";
    private final String password = "password";
    /**
     * The two marker bytes that must open every packet; handleReadByte stops parsing at any other
     * byte, and the timeout packet begins with them as well.
     */
    static final byte[] MAGICCODE={(byte)250, (byte)174};
    /**关闭输入流，输出流，socket
     *
     */
    public void close() {
        try {
        	// The monitor is stopped first, so its loop ends instead of going back to waiting in
        	// the paused state.
        	threadIOTimeoutMonitor.setStop();
            out.close();
            in.close();
            //因为recThread会随着in关闭而自动结束
            notifyThread.interrupt();
            sesObj.setStop();
            so.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**接收从远端传送过来的数据，在接收过程中，需要判断该数据类型，
     * 如果是用户进程中请求RAID数据的回复，那么放入recBuf，
     * 如果数据是远端agent自己发出的事件信息，那么放入notifyBuf，然后由
     * notifyObj去分析
     *
     */
    public void handleReadByte(byte[] data){
        // Each packet is 44 header bytes plus a body whose length is the four bytes at packet
        // offset 20, as read by Tool.getInt; this method keeps state across calls only through
        // leftbyte.
        byte[] currentData;
        int i=0;
        // 如果产生了该字段leftbyte，那么它位于读取到的数据的头部，所以需要将其补在data数据之前
        if(leftbyte!=null){
        	currentData=new byte[data.length+leftbyte.length];
        	System.arraycopy(leftbyte, 0, currentData, 0, leftbyte.length);
        	System.arraycopy(data, 0, currentData, leftbyte.length, data.length);
        }else{
        	currentData=data;
        }
        // 一次数据可能包含多个数据包，需要循环处理直到判断完所有数据
        while((i<currentData.length)&&currentData[i]==MAGICCODE[0]&&(i+1==currentData.length||currentData[i+1]==MAGICCODE[1])){
            byte[] tmp;
            int tmpLen=0;
            // The length field is read only when at least 25 bytes remain from i, so offsets 20 to
            // 23 are present.
            if(currentData.length>i+24){
                tmpLen=Tool.getInt(currentData, i+20, 4);
                // 包长度字段为负数时该数据无法解析,丢弃剩余数据
                if(tmpLen<0){
                    Tool.printHexBytes(currentData, "invalid data length:");
                    leftbyte=null;
                    return;
                }
            }
            // 判断这一段数据是否足以包含当前包的内容,如果不够,那么就需要将这段数据缓存起来,
            // leftbyte字段表示这段数据
            if(!((currentData.length>i+24)&&currentData.length-i-44>=tmpLen)){
                byte[] result=new byte[currentData.length-i];
                System.arraycopy(currentData, i, result, 0, result.length);
                leftbyte=result;
                Tool.printHexBytes(leftbyte, "not complete data:");
                break;
            }
            tmp=new byte[44+tmpLen];
            System.arraycopy(currentData, i, tmp, 0, tmp.length);
            // 判断数据包是否为系统发出的通知包
            if(isNotifyData(tmp)){
                notifyBuf.add(tmp);
            }else{
            	recBuf.add(tmp);
            }
            i=i+tmp.length;
        }
        // 所有数据都已处理完,没有遗留的数据
        if(i==currentData.length)
        	leftbyte=null;
    }
    /**判断当前数据是否是系统通知数据包
     * @param data  需要判断的数据
     * @return  true表示是系统通知数据包, false是普通数据
     */
    public boolean isNotifyData(byte[] data){
        // Offset 12 is the same field sendAndReceive matches as the request id, so only packets
        // with a zero id count as notifications.
        return Tool.getInt(data, 12, 4)==0;
    }
    /**只进行发送,IO_DOWN为true或发送失败时抛出AgentException
     *
     * @param data  需要发送的数据
     */
    public synchronized void onlySend(byte[] data) throws AgentException{
        // Shares the object lock with sendAndReceive, so writes from the two methods never
        // interleave; it does not arm the timeout monitor.
        if(agent.IO_DOWN)
            throw new AgentException(902,0);
        try {
			out.write(data);
	        out.flush();
		} catch (IOException e) {
            throw new AgentException(902,0);
		}
    }
    /**读取数据,如果在读取的过程中产生了异常,那么说明连接断开,
     * 此时先进行IO流和socket的释放工作,然后通过handler通知agent
     *
     */
    public void run(){
        // Runs on the receiver instance; each chunk is copied to an exact-length array because
        // handleReadByte treats data.length as the chunk size.
        byte[] ptr=new byte[6144];
        int len;
        try{
            while((len=in.read(ptr))!=-1){
                byte[] data=new byte[len];
                System.arraycopy(ptr, 0, data, 0, len);
                handleReadByte(data);
            }
        }catch(Exception e){
        }
        // Any exception, or the end of the stream, ends reading quietly; IO_DOWN then makes
        // onlySend and sendAndReceive throw 902.
        Debug.printlnOut("IOService stop");
        agent.IO_DOWN=true;
        agent.close();
        if(agent.handler!=null)
            agent.handler.notifyCall(902, 0,0);
    }
    /**发送请求,并返回结果,注意,在通常情况下,返回的结果都是同步的,表示是请求的回复,但是在极端情况下,这里会获取到不同步的数据,
     * 此时程序将会抛出标准异常AgentException(AgentException中opcode为900).
     *
     * @param data  要发送的数据
     * @return  返回的数据
     */
    public synchronized Message sendAndReceive(byte[] data) throws AgentException{
        if(agent.IO_DOWN)
            throw new AgentException(902,0);
        byte[] mes=null;
        boolean got=false;
        try {
            out.write(data);
            out.flush();
            // The request's bytes 12 to 15 become the monitor's id; from this point the reply must
            // arrive within the monitor's sleep.
            threadIOTimeoutMonitor.setReqId(Tool.getLong(data, 12, 4));
            while(!got){
                if(agent.IO_DOWN)
                    throw new AgentException(902,0);
                // recBuf is polled every 5 ms; the IO_DOWN check above ends the wait once the
                // receiver has stopped.
                if(recBuf.size()==0){
                    Thread.currentThread().sleep(5);
                    continue;
                }
                boolean exception_occur=false;
                while(recBuf.size()>0){
                    // Packets with another id are removed and dropped; an 8-byte entry can only be
                    // the monitor's timeout packet, because parsed packets are at least 44 bytes
                    // long, and it yields code 900.
                    mes=(byte[])recBuf.remove(0);
                    if(mes.length==8){
                        exception_occur=true;
                        break;
                    }else if(Tool.getInt(mes, 12, 4)==Tool.getInt(data, 12, 4)){
                    	// Interrupts the monitor's sleep so that it posts no timeout packet for
                    	// this request.
                    	threadIOTimeoutMonitor.setResGot(Tool.getInt(mes, 12, 4));
                        got=true;
                        break;
                    }
                }
                if(exception_occur)
                    throw new AgentException(900, 0);
            }
        } catch (IOException e) {
            throw new AgentException(902,0);
        } catch (InterruptedException ee) {
            // 901 means the calling thread was interrupted during one of the 5 ms waits.
            throw new AgentException(901,0);
        }
        return new Message(mes);
    }
    
    /**
     * One monitor per connection: it posts a timeout packet to recBuf when a request armed by
     * setReqId gets no setResGot within 60*4*1000 = 240,000 ms.
     */
    static class IOTimeoutThread extends Thread{
    	private final IOService service;
    	private long reqId;
    	private long resId;
    	private byte[] bufTimeout;
    	public IOTimeoutThread(IOService service){
    		this.service = service;
    		// Eight bytes: the two marker bytes followed by six zeros; sendAndReceive recognizes
    		// it by its length alone.
    		bufTimeout=new byte[8];
    		this.STATUS_STOP=0;
    		this.STATUS_RUN=1;
    		this.STATUS_PAUSE=2;
    		this.status=this.STATUS_PAUSE;
    		bufTimeout[0]=MAGICCODE[0];
    		bufTimeout[1]=MAGICCODE[1];
    	}
    	protected int status;
    	public int STATUS_STOP;
    	public int STATUS_RUN;
    	public int STATUS_PAUSE;
    	public void run(){
    		do{
    			try{
	    			synchronized(this){
	    				if(this.status==this.STATUS_PAUSE){
							this.wait();
	    				}
	    			}
	    			if(this.status==this.STATUS_RUN){
	    				Thread.currentThread().sleep(60*4*1000);
	    				// 超时仍未收到回复时(sleep未被setResGot中断), 向recBuf放入超时数据包
	    				if(resId==0){
	    					this.service.recBuf.add(bufTimeout);
	    				}
	    			}
    			}catch(InterruptedException ex){}
        		// Each pass ends paused, whether the sleep finished or was interrupted, so the
        		// next request must call setReqId again to re-arm.
        		setPause();
    		}while(this.status!=this.STATUS_STOP);
    	}
    	public void setContinue(){
    		// notifyAll needs this object's monitor; setReqId is synchronized, which supplies it.
    		if(status==this.STATUS_PAUSE){
    			status=this.STATUS_RUN;    					
    			this.notifyAll();
    		}
    	}
    	public void setPause(){
    		if(status==this.STATUS_RUN){
    			status=this.STATUS_PAUSE;    					
    		}
    	}
    	public synchronized void setReqId(long id){
			this.reqId = id;
			this.resId = 0;
			setContinue();
    	}
    	public void setResGot(long id){
    		// Acts only while a timeout window is running; the interrupt breaks the sleep before
    		// the resId check in run.
    		if(status==this.STATUS_RUN){
	    		this.resId = id;
	    		this.interrupt();
    		}
    	}
    	public void setStop(){
    		// notifyAll wakes a paused run so that it sees STATUS_STOP and leaves its loop.
    		if(status != this.STATUS_STOP){
    	    	status=this.STATUS_STOP;    					
    			synchronized(this){
    				this.notifyAll();
    			}    		
    		}
    	}
    }
}
