/*
 * Serves one TCP client on its own thread. run() reads requests from the socket, checks each
 * header CRC, dispatches on the command code to a handle method and writes back one reply per
 * read. Each handler reads fields at fixed offsets of inMsg.msg, works with the shared JaldeRo
 * server (device threads, logs, passwords, RSA key) and leaves its reply in outMsgBytes. Its int
 * result is a status code: 350 keeps that reply, and any other value makes run() send a bare
 * status message instead. Adding a primary or proxy and setting a password need an earlier
 * successful password exchange, tracked per password slot in hasAuthenticate.
 */
package jaldero;

import jalterix.Device;
import jalterix.SAFTE.SAFTEDevice;
import jalterix.SAFTE.SAFTEUnit;
import jalterix.SAFTE.TemperatureSensor;
import jalterix.SAFTE.VoltageSensor;
import jalterix.concurrent.CopyOnWriteArrayList;
import jalterix.data.Disk;
import jalterix.data.EIObject;
import jalterix.data.LogicalDrive;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;

import tool.Tool;

/**
 * One instance per accepted socket, named after the client's host address; it runs until end of
 * stream, an I/O error, or close().
 */
public class ClientHandler extends Thread {
    /**
     * Each read() fills at most these 4124 bytes, and whatever one read returns is taken as one
     * whole request.
     */
    byte[] buf = new byte[4124];
    CreateOutputMsg cmd = new CreateOutputMsg();
    /**
     * One flag per entry of server.password, indexed by the same password slot number the client
     * sends.
     */
    boolean[] hasAuthenticate;
    BufferedInputStream in;
    InputMessage inMsg;
    int lastEvtCnt = 0;
    BufferedOutputStream out;
    /**
     * Not cleared between requests, so every path that returns 350 must assign it, or the previous
     * reply would be sent again.
     */
    byte[] outMsgBytes;
    int readbytes;
    JaldeRo server;
    Socket so;

    public ClientHandler(Socket socket, JaldeRo jaldero, ThreadGroup threadgroup) {
        super(threadgroup, socket.getInetAddress().getHostAddress());
        so = socket;
        server = jaldero;
        hasAuthenticate = new boolean[server.password.length];
        for (int i = 0; i < hasAuthenticate.length; i++) {
            hasAuthenticate[i] = false;
        }

    }

    /**
     * Closing the socket makes a read blocked in run() throw, which ends the loop and lets the
     * thread finish.
     */
    public void close() {
        try {
            so.close();
        }
        catch (IOException ioexception) {
            System.out.println("client handler close");
        }
    }

    /**true once the client has passed 85 with one of the passwords
     */
    boolean isAuthenticated() {
        for (int i = 0; i < hasAuthenticate.length; i++) {
            if (hasAuthenticate[i]) return true;
        }
        return false;
    }

    /**
     * Reads the target address from offset 40 and a two-byte port from offset 44, then hands both
     * to the server as a new job.
     */
    public int handleAddPrimary() {
        int rc = 350;
        if (!isAuthenticated()) return 370;
        String ip = Tool.getIPString(inMsg.msg, 40);
        int port = Tool.getInt(inMsg.msg, 44, 2);
        server.addJob(ip, port);
        outMsgBytes = cmd.createMsg(inMsg, 350);
        return rc;
    }

    public int handleAddProxy() {
        int rc = 350;
        if (!isAuthenticated()) return 370;
        String ip = Tool.getIPString(inMsg.msg, 40);
        server.addProxy(ip);
        outMsgBytes = cmd.createMsg(inMsg, 350);
        return rc;
    }

    public int handleGetAllDevice() {
        int rc = 350;
        // The byte at offset 40 picks the list: 0 sends the live device threads, and any other
        // value refreshes and sends the log list.
        int listType = Tool.getInt(inMsg.msg, 40, 1);
        if (listType==0){
            // Holding the lock on deviceThreads keeps other threads that synchronize on it from
            // changing the list while the reply is built from it.
            synchronized (server.deviceThreads) {
                outMsgBytes = cmd.createGetAllDevice(inMsg, server.deviceThreads);
            }
        }
        else{
        	server.initLogList(null);
        	outMsgBytes = cmd.createGetAllDevice(inMsg, server.allLogs);
        }
        return rc;
    }

    public int handleGetAuthenticateKey() {
        int rc = 350;
        // The slot index is one byte at offset 44, and the password bytes start at offset 52.
        int pwIndex = Tool.getInt(inMsg.msg, 44, 1);
        int len = inMsg.getValue(2048);
        // Keeps the copy inside the message: with a 100-byte msg, len may be 0 to 48, and anything
        // else returns 347 before any copy.
        if (len < 0 || len > inMsg.msg.length - 52) return 347;
        byte[] pwd = new byte[len];
        if (len != 0) {
            System.arraycopy(inMsg.msg, 52, pwd, 0, len);
        }
        System.out.println("rec pwd");
        // On a match the slot is flagged, and the reply carries the client's IPv4 address, read as
        // a 4-byte number and encrypted with the server's RSA key.
        if (server.checkPWD(new String(pwd),pwIndex)) {
            hasAuthenticate[pwIndex]=true;
            byte[] ipbyte = so.getInetAddress().getAddress();
            BigInteger tmp= BigInteger.valueOf(Tool.getLong(ipbyte, 0, 4));
            tmp=server.rsa.encrypt(tmp);
            byte[] ori=tmp.toByteArray();
            // reverse the byte order of the encrypted key
            byte[] rev=new byte[ori.length];
            // Sends the key least significant byte first; for example, toByteArray {0x01, 0x02,
            // 0x03} goes out as {0x03, 0x02, 0x01}.
            for(int i=0;i<rev.length;i++){
                rev[i]=ori[rev.length-i-1];
            }
            outMsgBytes = cmd.createGetAuthenticateKey(inMsg, rev);
        } else {
            // A wrong password leaves every flag as it was, so a slot already passed stays
            // authenticated.
            rc = 345;
        }
        return rc;
    }
    
    /**
     * Builds a map from each active device to its error counts, keyed by a code per check, and
     * totals the reply length in dataLen for createGetDeviceErrInfo.
     */
    public int handleGetDeviceErrInfo(){
        int rc = 350;
        HashMap errDevice= new HashMap();
        // Example: one device with a 2-byte model name, a 4-byte controller name, failed disks and
        // failed fans gives 8 + 32 + 2 + 4 + 4 + 4 = 54.
        int dataLen=8;
        int uid=0;
        server.initLogList(null);
        // The log list is refreshed first, then every uid in it is checked; entries that are not
        // Integers are skipped by the catch.
        for(Iterator it = server.uids.iterator();it.hasNext();){
           try{
             uid=((Integer) it.next()).intValue();
           }
           catch(Exception e){
            continue;
           }
           DeviceHandler devH=server.getDeviceThreadByUID(uid);
           // Uid 0, uids with no handler, and handlers whose job no longer exists add nothing to
           // the map or the length.
           if (devH == null || uid==0 || !devH.isJobExist())continue;
           // Every device counted here is also put in the map, even with no errors, so its entry
           // is sized without any 4-byte counts.
           dataLen+=(32+
                   devH.device.getModelName().getBytes().length+
                   devH.device.getControllerName().getBytes().length);
           int errCnt=0;
           HashMap errData= new HashMap();
           //check disk
           System.out.println("check disk "+devH.ip);
           errCnt = 0;
           ArrayList disks = devH.device.dataManager.getEIObjects(11);
           for (int i=0;disks!=null && i < disks.size();i++) {
               Disk d = (Disk) disks.get(i);
               if (!d.isGood()) {
                   errCnt++;
               }
           }
           if(errCnt>0){
               errData.put(new Integer(0xca),new Integer(errCnt));
               dataLen+=4;
           }
           //check logicaldrive
           System.out.println("check ld "+devH.ip);
           errCnt = 0;
           ArrayList lds = devH.device.dataManager.getEIObjects(12);
           for (int i=0;lds!=null && i < lds.size();i++) {
               LogicalDrive ld = (LogicalDrive) lds.get(i);
               // Only the low three status bits are compared; for example, status 0x0D gives 5 and
               // counts, while 0x0B gives 3 and does not.
               if ((ld.getStatus() & 0x7) >= 4) {
                   errCnt++;
               }
           }
           if(errCnt>0){
               errData.put(new Integer(0xcb),new Integer(errCnt));
               dataLen+=4;
           }
           //check redundant
           System.out.println("check redundant "+devH.ip);
           boolean isRedundantFail=false;
           // The redundancy check runs only for a nonzero config whose low three bits are not all
           // set: 0x3 is checked and 0x7 is skipped.
           if(devH.device.getRedundantCfg()!=0){
                   if((devH.device.getRedundantCfg() & 0x7)!=0x7){
                       int rStatus=devH.device.getPeripheralDeviceStatus().getRedundantStatus();
                       if(rStatus!=0x11 && rStatus!=0x12){
                           errData.put(new Integer(0xd0),new Integer(1));
                           dataLen+=4;
                           // A redundancy failure also turns off the temperature, voltage and BBU
                           // counts below for this device.
                           isRedundantFail=true;
                       }
                   }
           }           
           //check power
           System.out.println("check power "+devH.ip);
           
           errCnt = 0;
           SAFTEUnit unit=null;
           SAFTEDevice tmp=null;
           if (devH.device.SAFTEDevices != null) {
        	   // Each unit's device list is copied into this list before it is walked, so the loop
        	   // runs over a snapshot of that unit's devices.
        	   CopyOnWriteArrayList list = new CopyOnWriteArrayList();
        	   try {
        		   for (Iterator units = devH.device.SAFTEDevices.keySet().iterator(); units.hasNext();) {
        			   unit = (SAFTEUnit) units.next();
        			   list.clear();
        			   // getDeviceStatus is called on each matching sensor before its fail flag is
        			   // read.
        			   list.addAll((ArrayList) devH.device.SAFTEDevices.get(unit));
        			   for (Iterator devs = list.iterator(); devs.hasNext();) {
        				   tmp = (SAFTEDevice) devs.next();
        				   if (tmp.typeCode ==1 ) {
        					   devH.device.getDeviceStatus(tmp);
        					   if (tmp.isFail()) errCnt++;
        				   }
        			   }
        		   }
        		   list.clear();
        		   // The count is stored only if the walk finishes; if an exception is thrown
        		   // partway, this category is left out of the map and of dataLen.
        		   if(errCnt>0){
        			   errData.put(new Integer(0xcd),new Integer(errCnt));
        			   dataLen+=4;
        		   } 
        	   }
        	   catch (ConcurrentModificationException exCm){
        		   exCm.printStackTrace();
        	   }
        	   catch (Exception ex){
                   ex.printStackTrace();
               }              
           //check fan
           System.out.println("check fan "+devH.ip);
           errCnt = 0;
           unit=null;
           tmp=null;
           try {
        	   for (Iterator units = devH.device.SAFTEDevices.keySet().iterator(); units.hasNext();) {
        		   unit = (SAFTEUnit) units.next();	   	
        		   list.clear();
        		   list.addAll((ArrayList) devH.device.SAFTEDevices.get(unit));
        		   for (Iterator devs = list.iterator(); devs.hasNext();) {
        			   tmp = (SAFTEDevice) devs.next();
        			   if (tmp.typeCode == 2) {
        				   devH.device.getDeviceStatus(tmp);
        				   if (tmp.isFail()) errCnt++;
        			   }
        		   }
        	   }
        	   list.clear();
        	   if(errCnt>0){
        		   errData.put(new Integer(0xcc),new Integer(errCnt));
        		   dataLen+=4;
        	   }
           } catch (ConcurrentModificationException exCm){
        	   exCm.printStackTrace();
           }catch (Exception ex){
        	   ex.printStackTrace();
           }                
           //check temp
           System.out.println("check temp "+devH.ip);
           errCnt = 0;
           unit=null;
           tmp=null;
           try {
        	   for (Iterator units = devH.device.SAFTEDevices.keySet().iterator(); units.hasNext();) {
        		   unit = (SAFTEUnit) units.next();	   
        		   list.clear();
        		   list.addAll((ArrayList) devH.device.SAFTEDevices.get(unit));
        		   for (Iterator devs = list.iterator(); devs.hasNext();) {
        			   tmp = (SAFTEDevice) devs.next();
        			   // Temperature, like voltage and BBU below, is counted only for sensors in
        			   // units whose typeCode is 2.
        			   if(tmp.typeCode==3 && !isRedundantFail && unit.typeCode==2){
        				   devH.device.getDeviceStatus(tmp);		  	   
        				   if(!((TemperatureSensor)tmp).isWithinSafeRange())errCnt++;
        			   }
        		   }
        	   }
        	   list.clear();
        	   if(errCnt>0){
        		   errData.put(new Integer(0xce),new Integer(errCnt));
        		   dataLen+=4;
        	   }
           }  catch (ConcurrentModificationException exCm){
        	   exCm.printStackTrace();
           }catch (Exception ex){
        	   ex.printStackTrace();
           }                 
           //check volt
           System.out.println("check volt "+devH.ip);
           errCnt = 0;
           unit=null;
           tmp=null;
           try {
        	   for (Iterator units = devH.device.SAFTEDevices.keySet().iterator(); units.hasNext();) {
        		   unit = (SAFTEUnit) units.next();	   
        		   list.clear();
        		   list.addAll((ArrayList) devH.device.SAFTEDevices.get(unit));
        		   for (Iterator devs = list.iterator(); devs.hasNext();) {
        			   tmp = (SAFTEDevice) devs.next();
        			   if(tmp.typeCode==5 && !isRedundantFail && unit.typeCode==2){
        				   devH.device.getDeviceStatus(tmp);		  	   
        				   if(!((VoltageSensor)tmp).isWithinSafeRange())errCnt++;
        			   }
        		   }
        	   }
        	   list.clear();
        	   if(errCnt>0){
        		   errData.put(new Integer(0xcf),new Integer(errCnt));
        		   dataLen+=4;
        	   }
           } catch (ConcurrentModificationException exCm){
        	   exCm.printStackTrace();
           } catch (Exception ex){
        	   ex.printStackTrace();
           }                
           //check bbu
           System.out.println("check bbu "+devH.ip);
           errCnt = 0;
           unit=null;
           tmp=null;
           try {
        	   for (Iterator units = devH.device.SAFTEDevices.keySet().iterator(); units.hasNext();) {
        		   unit = (SAFTEUnit) units.next();
        		   list.clear();
        		   list.addAll((ArrayList) devH.device.SAFTEDevices.get(unit));
        		   for (Iterator devs = list.iterator(); devs.hasNext();) {
        			   tmp = (SAFTEDevice) devs.next();
        			   if(tmp.typeCode==11 && !isRedundantFail && unit.typeCode==2){
        				   devH.device.getDeviceStatus(tmp);
        				   if(tmp.isFail())errCnt++;
        			   }
        		   }
        	   }
        	   list.clear();
        	   if(errCnt>0){
        		   errData.put(new Integer(0xd2),new Integer(errCnt));
        		   dataLen+=4;
        	   }
           } catch (ConcurrentModificationException exCm){
        	   exCm.printStackTrace();
           } catch (Exception ex){
        	   ex.printStackTrace();
           }                  
       }
       // Keyed by the Device object, so two uids whose handlers share one device would leave one
       // entry while both add to dataLen.
       errDevice.put(devH.device, errData);  
       errData=null;
     }
     outMsgBytes= cmd.createGetDeviceErrInfo(inMsg, errDevice,dataLen);
     
     return rc;
  }
    /**
     * Request fields: a four-byte uid at offset 40, then page and subpage bytes at offsets 44 and
     * 45.
     */
    public int handleGetDevicePage() {
        int rc = 350;
        int uid = Tool.getInt(inMsg.msg, 40, 4);
        int page = Tool.getInt(inMsg.msg, 44, 1);
        int subpage = Tool.getInt(inMsg.msg, 45, 1);
        DeviceHandler devH = server.getDeviceThreadByUID(uid);
        if (devH == null) {
            rc = 349;
        }
        else {
            // The handler is asked for the page size before the page object is fetched.
            devH.getPageSize(page, subpage);

            EIObject pagedata = null;
            try {
                // page data is fetched reflectively via Device.getPage<page><subpage>()
                String pagemethod = "getPage" + page + subpage;
                // Page 1 with subpage 2 calls getPage12(); the null arguments select the method
                // that takes no parameters.
                pagedata = (EIObject) Device.class.getMethod(pagemethod, null).invoke(devH.device, null);
                System.out.println("handleGetDevicePage " + page + subpage + ", " + pagedata);
                // A page the device has not filled in yet returns 354 and leaves outMsgBytes
                // untouched.
                if (pagedata == null) rc = 354;
                else{
                    outMsgBytes = cmd.createGetDevicePage(inMsg, devH, pagedata.source);
                }
            }
            catch (Exception e) {
                // A missing method, an exception inside it, or a result that is not an EIObject
                // all end here as 357.
                rc = 357;
            }
        }
        return rc;
    }

    public int handleGetEvtLog() {
    	int rc = 350;
    	int uid =Tool.getInt(inMsg.msg, 40, 4);
        server.initLogList(null);
        if (!server.hasLogUID(uid)) {         
             rc = 349;
        }
        else{
        	// The start index is four bytes at offset 44, and 0 is read as 1.
        	int sIndex =Tool.getInt(inMsg.msg, 44, 4);
        	sIndex=sIndex==0?1:sIndex;
        	int size = inMsg.getValue(16);
        	outMsgBytes = cmd.createGetEventLog(inMsg, server.getLogByte(uid,sIndex,size),sIndex,uid);
        }
        return rc;
    }


    public int handleGetEvtLogSize() {
        int rc=350;
        int uid =Tool.getInt(inMsg.msg, 40, 4);
        // No initLogList call comes before this lookup, unlike in handleGetEvtLog.
        if(!server.hasLogUID(uid)){
            rc = 349;
        }
        else{
            outMsgBytes= cmd.createGetEvtLogSize(inMsg,uid,server.getLogSize(uid));
        }
        return rc;
    }
    

    public int handleSetPassword() {
        int rc = 350;
        int pwIndex = Tool.getInt(inMsg.msg, 44, 1);
        int len = inMsg.getValue(2048);
        // The length check runs before the slot check, so a bad length returns 347 even for a
        // client that has not authenticated.
        if (len < 0 || len > inMsg.msg.length - 52) return 347;
        // Only a client that has already passed the password for this same slot may replace it,
        // and an index beyond the flags array gives 370.
        if (pwIndex<hasAuthenticate.length && hasAuthenticate[pwIndex]) {
            byte[] pwd = new byte[len];
            if (len != 0) {
                System.arraycopy(inMsg.msg, 52, pwd, 0, len);
            }
            System.out.println("rec pwd");
            // The new password takes effect in the shared server array, so it applies to every
            // client's later checks.
            server.password[pwIndex] = new String(pwd);
            outMsgBytes = cmd.createMsg(inMsg, 350);
        } else {
            rc = 370;
        }
        return rc;
    }   
    public void run() {
        try {
            in = new BufferedInputStream(so.getInputStream());
            out = new BufferedOutputStream(so.getOutputStream());
            // A return of -1 at end of stream ends the loop normally, and an IOException ends it
            // through the empty catch.
            while ((readbytes =in.read(buf))!=-1) {
                inMsg=new InputMessage(buf,readbytes);
                // A failed CRC keeps its own status code, and that code is sent back without any
                // dispatch.
                int rc = inMsg.checkHeaderCRC();
                // log the header only: the data may be a password
                Tool.printHexBytes(Arrays.copyOf(inMsg.msg, Math.min(readbytes, 52)),"ClientHandler rec:");
                if (rc == 350) {
                    // The command code comes from inMsg.getValue(2), and each case replaces rc
                    // with the handler's status.
                    switch (inMsg.getValue(2)) {
                    case 80:
                        rc = handleGetAllDevice();
                        break;                    
                    case 81:
                        rc = handleGetEvtLogSize();
                        break;
                    case 83:
                        rc = handleAddPrimary();
                        break;
                    case 84:
                        rc = handleAddProxy();
                        break;
                    case 85:
                        rc = handleGetAuthenticateKey();
                        break;
                    case 86:
                        rc = handleSetPassword();
                        break;
                    case 87:
                        rc = handleGetDevicePage();
                        break;
                    case 88:
                    	rc = handleGetDeviceErrInfo();
                    	break;
                    case 9:
                    	rc=handleGetEvtLog();
                    	break;
                    // An unknown command code is answered with 348.
                    default:
                        rc = 348;
                        break;

                    }
                }
                // A bare status reply is built for every non-350 result, and also when no handler
                // reply exists yet.
                if (rc !=350 || outMsgBytes==null){
                    outMsgBytes = cmd.createMsg(inMsg, rc);
                }
                Tool.printHexBytes(outMsgBytes,"ClientHandler send:");
                out.write(outMsgBytes);
                out.flush();
            }
        }
        catch (IOException ioexception) {
        }
        // Printed on every exit from the loop, whether from end of stream, an I/O error, or
        // close().
        System.out.println("client stop");
    }
}
