/*
 * Builds messages with a 10-byte CCID header, sends them through a HardwareInterface and checks
 * the reader's replies for power on/off, slot status, parameter exchange, chained block transfer
 * and escape commands. It also checks a USB reader's descriptors against fixed byte tables. Each
 * hardware exchange first takes the instance lock with tryLock. It then writes a header whose byte
 * 6 comes from a static sequence counter, calls Tx, then Rx or the polling receiveResponse.
 * Finally it turns the reply's status byte 7 and error byte 8 into a return code and lastStatus.
 * Receive buffers and block size come from setMaxMessageLength and have length zero until it runs.
 * A lock-free path sends power-off and slot-status messages over a MessageLink with its own
 * sequence counter.
 */
package brisato.ccid;

import brisato.debug.AlDebug;
import brisato.debug.Debug;
import brisato.hw.HWType;
import brisato.hw.HardwareInterface;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Failures come from Debug.retCode with a code argument: 1 for transport, framing or exception
 * failures, 2 when the reader reports a failed command, 3 when the lock is busy, and 5 or 17 for
 * the two card-state cases checked on data replies. Zero means success.
 */
public class CcidCommander {
    /**
     * Static, so one counter is shared by every instance, and each new instance resets it to zero.
     * As a byte it wraps after 127 to -128, which on the wire runs 0x7F, 0x80 and on to 0xFF, then
     * back to 0x00.
     */
    private static byte sequence;
    /**
     * Holds status byte 7 in the high byte and error byte 8 in the low byte of a reply the reader
     * marked as failed. For example, 0x40 and 0xFE give 0x40FE. It is zeroed at the start of each
     * locked exchange, so a successful exchange leaves 0.
     */
    private int lastStatus;
    /**
     * Largest whole message including the 10-byte header; zero until setMaxMessageLength runs.
     */
    private int maxMessageLength;
    /**
     * Largest payload per chained block: maxMessageLength minus the 10-byte header.
     */
    private int maxBlockLength;
    private AlDebug debug = AlDebug.getInstance();
    public byte mode;
    /**
     * Taken with tryLock, so a concurrent second caller gets code 3 at once instead of waiting.
     */
    private Lock lock;
    /**
     * Sequence counter used only by the MessageLink path, separate from the static sequence.
     */
    private byte linkSequence;

    public final int getLastStatus() {
        return this.lastStatus;
    }

    /**
     * Resets the shared static sequence to 0 for every instance, not just this one.
     */
    public CcidCommander() {
        sequence = 0;
        this.mode = 0;
        this.lock = new ReentrantLock();
        this.linkSequence = 0;
    }

    /**
     * A zero length selects the default of 272 bytes (256 + 16), giving a block length of 262. A
     * length of 64 would give a block length of 54.
     */
    protected final void setMaxMessageLength(int maxMessageLen) {
        if (maxMessageLen == 0) {
            maxMessageLen = 256 + 16;
        }
        this.maxMessageLength = maxMessageLen;
        this.maxBlockLength = this.maxMessageLength - 10;
    }

    /**
     * Reads a reply with Rx and keeps reading while the reader asks for more time. It returns Rx's
     * nonzero code unchanged. It returns code 1 on an exception, on a reply longer than
     * maxMessageLength, or on a type byte other than 0x80. Otherwise it returns 0, which still
     * leaves the status in rxBuff[7] for the caller to judge. receiveSize is in/out: callers set
     * it to the capacity, and it holds the received length afterwards.
     */
    private int receiveResponse(HardwareInterface hwif, byte[] rxBuff, int[] receiveSize) {
        int rx;
        while (true) {
            try {
                rx = hwif.Rx(rxBuff, receiveSize);
                if (rx != 0) {
                    return rx;
                }
            } catch (Exception e) {
                return Debug.retCode((byte) 2, Debug._LINE_(), 1);
            }
            Debug.recErrString((byte) 2, Debug._LINE_(), receiveSize[0]);
            if (receiveSize[0] > this.maxMessageLength) {
                return Debug.retCode((byte) 2, Debug._LINE_(), 1);
            }
            Debug.recErrString((byte) 2, Debug._LINE_(), rxBuff[0]);
            if ((rxBuff[0] & 255) != 128) {
                return Debug.retCode((byte) 2, Debug._LINE_(), 1);
            }
            Debug.recErrString((byte) 2, Debug._LINE_(), rxBuff[7]);
            // Any status other than exactly 0x80 ends the wait, including error statuses, which
            // the caller decodes.
            if ((rxBuff[7] & 255) != 128) {
                return 0;
            }
            // status 0x80: wait and read the response again
            try {
                // An 80 ms pause between reads. An interrupt only cuts one pause short; the loop
                // itself has no retry count.
                Thread.sleep(80);
            } catch (InterruptedException e2) {
                // keep waiting for the response
            }
            // Rx left the last reply length here, so it is restored to full capacity before the
            // next read.
            receiveSize[0] = this.maxMessageLength;
        }
    }

    /**
     * Sends a header-only command whose bytes 7 to 9 come from parameter, then collects the reply
     * through receiveResponse, which enforces type 0x80. On success the payload after the 10-byte
     * header is copied into data and its length stored in pDataLen, so data must hold the reply
     * size minus 10 bytes. The card-state bits are tested before the command-failed bits, so a
     * reply showing both reports the card state.
     */
    private int exchangeDataIn(HardwareInterface hwif, byte command, byte CCIDSlot, byte[] parameter, byte[] pCmdInfo, int infoLen, byte[] data, int[] pDataLen) {
        int ccidSendCmdDataINReturnValue = 1;
        byte[] sendBuff = new byte[10];
        byte[] receiveBuff = new byte[this.maxMessageLength];
        int[] receiveSize = new int[1];
        // A busy lock returns code 3 before anything is sent.
        if (!this.lock.tryLock()) {
            return Debug.retCode((byte) 2, Debug._LINE_(), 3);
        }
        this.lastStatus = 0;
        try {
            sendBuff[0] = command;
            sendBuff[1] = 0;
            sendBuff[2] = 0;
            sendBuff[3] = 0;
            sendBuff[4] = 0;
            sendBuff[5] = CCIDSlot;
            // Post-increment: the message carries the old counter value.
            sendBuff[6] = sequence++;
            sendBuff[7] = parameter[0];
            sendBuff[8] = parameter[1];
            sendBuff[9] = parameter[2];
            receiveSize[0] = this.maxMessageLength;
            // A nonzero Tx code is passed back unchanged and no read is attempted.
            ccidSendCmdDataINReturnValue = hwif.Tx(sendBuff, 10);
            if (ccidSendCmdDataINReturnValue != 0) {
                this.lock.unlock();
                return ccidSendCmdDataINReturnValue;
            }
            ccidSendCmdDataINReturnValue = receiveResponse(hwif, receiveBuff, receiveSize);
            if (ccidSendCmdDataINReturnValue != 0) {
                this.lock.unlock();
                return ccidSendCmdDataINReturnValue;
            }
            Debug.recErrString((byte) 2, Debug._LINE_(), receiveBuff[7]);
            int bStatus = receiveBuff[7] & 255;
            // Examples: status 0x42 has low bits 2 and gives code 5 with lastStatus 0x42xx. Status
            // 0x41 gives 17, 0x40 gives code 2, and 0x00 or 0x03 is success.
            if ((bStatus & 3) == 2) {
                ccidSendCmdDataINReturnValue = Debug.retCode((byte) 2, Debug._LINE_(), 5);
                bStatus <<= 8;
                this.lastStatus = bStatus + (receiveBuff[8] & 255);
                Debug.recErrString((byte) 2, Debug._LINE_(), Integer.toHexString(this.lastStatus));
            } else if ((bStatus & 3) == 1) {
                ccidSendCmdDataINReturnValue = Debug.retCode((byte) 2, Debug._LINE_(), 17);
                bStatus <<= 8;
                this.lastStatus = bStatus + (receiveBuff[8] & 255);
                Debug.recErrString((byte) 2, Debug._LINE_(), Integer.toHexString(this.lastStatus));
            } else if ((bStatus & 192) == 0) {
                // A 30-byte reply yields 20 payload bytes.
                pDataLen[0] = receiveSize[0] - 10;
                for (int i = 0; i < receiveSize[0] - 10; i++) {
                    data[i] = receiveBuff[i + 10];
                }
                this.lock.unlock();
                return 0;
            } else {
                ccidSendCmdDataINReturnValue = Debug.retCode((byte) 2, Debug._LINE_(), 2);
                bStatus <<= 8;
                this.lastStatus = bStatus + (receiveBuff[8] & 255);
                Debug.recErrString((byte) 2, Debug._LINE_(), Integer.toHexString(this.lastStatus));
            }
        } catch (Exception e) {
            // An exception, such as a data array too small for the payload, ends with code 1. The
            // lock is still released below.
            ccidSendCmdDataINReturnValue = Debug.retCode((byte) 2, Debug._LINE_(), 1);
        }
        this.lock.unlock();
        return ccidSendCmdDataINReturnValue;
    }

    /**
     * Sends a header-only command and reads exactly one 10-byte reply straight from Rx, without
     * receiveResponse's time-extension polling. The reply must be of type 0x81. Its status byte
     * goes to responseStatus whether or not the command failed, and byte 9 goes to errorStatus
     * only on success. Only bits 6 and 7 decide success, so a no-card or inactive slot still
     * returns 0, with that state visible in responseStatus.
     */
    private int exchangeSimple(HardwareInterface hwif, byte command, byte CCIDSlot, byte[] parameter,
                               byte[] responseStatus, byte[] errorStatus) {
        int returnValue = 1;
        byte[] sendBuff = new byte[10];
        byte[] receiveBuff = new byte[10];
        int[] receiveSize = new int[1];
        if (this.lock.tryLock()) {
            this.lastStatus = 0;
            try {
                sendBuff[0] = command;
                sendBuff[1] = 0;
                sendBuff[2] = 0;
                sendBuff[3] = 0;
                sendBuff[4] = 0;
                sendBuff[5] = CCIDSlot;
                sendBuff[6] = sequence++;
                sendBuff[7] = parameter[0];
                sendBuff[8] = parameter[1];
                sendBuff[9] = parameter[2];
                // These replies carry no payload, so the read is limited to the header.
                receiveSize[0] = 10;
                returnValue = hwif.Tx(sendBuff, 10);
                if (returnValue != 0) {
                    this.lock.unlock();
                    return returnValue;
                }
                returnValue = hwif.Rx(receiveBuff, receiveSize);
                if (returnValue != 0) {
                    this.lock.unlock();
                    return returnValue;
                }
                Debug.recErrString((byte) 2, Debug._LINE_(), receiveBuff[0]);
                if ((receiveBuff[0] & 255) != 129) {
                    returnValue = Debug.retCode((byte) 2, Debug._LINE_(), 1);
                    this.lock.unlock();
                    return returnValue;
                }
                Debug.recErrString((byte) 2, Debug._LINE_(), receiveBuff[7]);
                responseStatus[0] = receiveBuff[7];
                if ((responseStatus[0] & 192) == 0) {
                    errorStatus[0] = receiveBuff[9];
                    this.lock.unlock();
                    return 0;
                }
                returnValue = Debug.retCode((byte) 2, Debug._LINE_(), 2);
                // For example, status 0x40 with error byte 0xFB gives lastStatus 0x40FB.
                this.lastStatus = ((responseStatus[0] & 255) << 8) + (receiveBuff[8] & 255);
                Debug.recErrString((byte) 2, Debug._LINE_(), Integer.toHexString(this.lastStatus));
            } catch (Exception e) {
                returnValue = Debug.retCode((byte) 2, Debug._LINE_(), 1);
            }
            this.lock.unlock();
            return returnValue;
        }
        // A busy lock gives code 3 without touching the device.
        return Debug.retCode((byte) 2, Debug._LINE_(), 3);
    }

    /**
     * Sends a command with dataLen payload bytes and parameter[0] at offset 7, reads the reply
     * straight from Rx, and requires type 0x82. On success the reply payload goes to responseData,
     * its length to responseSize, and reply byte 9 is written back into parameter[0]. Unlike
     * exchangeDataIn, the command-failed bits are tested before the card-state bits, and there is
     * no time-extension polling.
     */
    private int exchangeDataOut(HardwareInterface hwif, byte command, byte CCIDSlot, byte[] data, int dataLen,
                                byte[] responseData, int[] responseSize, byte[] parameter) {
        int ccidSendCmdxChangeDataOutReturnValue = 1;
        byte[] sendBuff = new byte[dataLen + 10];
        byte[] receiveBuff = new byte[this.maxMessageLength];
        int[] receiveSize = new int[1];
        if (!this.lock.tryLock()) {
            return Debug.retCode((byte) 2, Debug._LINE_(), 3);
        }
        this.lastStatus = 0;
        try {
            sendBuff[0] = command;
            // Bytes 1 and 2 hold the length low byte first; for example, 300 gives 0x2C and 0x01.
            sendBuff[1] = (byte) dataLen;
            sendBuff[2] = (byte) (dataLen / 256);
            sendBuff[3] = 0;
            sendBuff[4] = 0;
            sendBuff[5] = CCIDSlot;
            sendBuff[6] = sequence++;
            sendBuff[7] = parameter[0];
            sendBuff[8] = 0;
            sendBuff[9] = 0;
            receiveSize[0] = this.maxMessageLength;
            // With dataLen 0, as from getParameters, data is never read, so it may be null.
            for (int i = 0; i < dataLen; i++) {
                sendBuff[i + 10] = data[i];
            }
            ccidSendCmdxChangeDataOutReturnValue = hwif.Tx(sendBuff, dataLen + 10);
            if (ccidSendCmdxChangeDataOutReturnValue != 0) {
                this.lock.unlock();
                return ccidSendCmdxChangeDataOutReturnValue;
            }
            ccidSendCmdxChangeDataOutReturnValue = hwif.Rx(receiveBuff, receiveSize);
            if (ccidSendCmdxChangeDataOutReturnValue != 0) {
                this.lock.unlock();
                return ccidSendCmdxChangeDataOutReturnValue;
            }
            Debug.recErrString((byte) 2, Debug._LINE_(), receiveBuff[0]);
            if ((receiveBuff[0] & 255) != 130) {
                ccidSendCmdxChangeDataOutReturnValue = Debug.retCode((byte) 2, Debug._LINE_(), 1);
                this.lock.unlock();
                return ccidSendCmdxChangeDataOutReturnValue;
            }
            Debug.recErrString((byte) 2, Debug._LINE_(), receiveBuff[7]);
            int bStatus = receiveBuff[7] & 255;
            if ((bStatus & 192) != 0) {
                ccidSendCmdxChangeDataOutReturnValue = Debug.retCode((byte) 2, Debug._LINE_(), 2);
                bStatus <<= 8;
                this.lastStatus = bStatus + (receiveBuff[8] & 255);
                Debug.recErrString((byte) 2, Debug._LINE_(), Integer.toHexString(this.lastStatus));
            } else if ((bStatus & 3) == 1) {
                ccidSendCmdxChangeDataOutReturnValue = Debug.retCode((byte) 2, Debug._LINE_(), 17);
                bStatus <<= 8;
                this.lastStatus = bStatus + (receiveBuff[8] & 255);
                Debug.recErrString((byte) 2, Debug._LINE_(), Integer.toHexString(this.lastStatus));
            } else if ((bStatus & 3) == 2) {
                ccidSendCmdxChangeDataOutReturnValue = Debug.retCode((byte) 2, Debug._LINE_(), 5);
                bStatus <<= 8;
                this.lastStatus = bStatus + (receiveBuff[8] & 255);
                Debug.recErrString((byte) 2, Debug._LINE_(), Integer.toHexString(this.lastStatus));
            } else {
                responseSize[0] = receiveSize[0] - 10;
                // Reply byte 9 replaces the caller's parameter[0]; getParameters and transmitApdu
                // pass protocolNum here.
                parameter[0] = receiveBuff[9];
                for (int i2 = 0; i2 < receiveSize[0] - 10; i2++) {
                    responseData[i2] = receiveBuff[i2 + 10];
                }
                this.lock.unlock();
                return 0;
            }
        } catch (Exception e) {
            ccidSendCmdxChangeDataOutReturnValue = Debug.retCode((byte) 2, Debug._LINE_(), 1);
        }
        this.lock.unlock();
        return ccidSendCmdxChangeDataOutReturnValue;
    }

    /**
     * Puts the power byte at message offset 7 of command 0x62 and returns the reader's data block
     * in data through exchangeDataIn.
     */
    protected final int powerOnCard(HardwareInterface hwif, byte CCIDSlot, byte power, byte[] data, int[] dataLen) {
        byte[] parameter = new byte[]{0, 0, 0};
        parameter[0] = power;
        return exchangeDataIn(hwif, (byte) 98, CCIDSlot, parameter, null, 0, data,
                dataLen);
    }

    /**
     * Command 0x63 through exchangeSimple. The status and byte-9 outputs are discarded, so only
     * the return code and lastStatus report the outcome.
     */
    protected final int powerOffCard(HardwareInterface hwif, byte CCIDSlot) {
        byte[] responseStatus = new byte[1];
        byte[] errorStatus = new byte[2];
        return exchangeSimple(hwif, (byte) 99, CCIDSlot, new byte[]{0, 0, 0}, responseStatus, errorStatus);
    }

    /**
     * Command 0x65. responseStatus[0] receives the reply status byte and errorStatus[0] its byte
     * 9.
     */
    protected final int getSlotStatus(HardwareInterface hwif, byte CCIDSlot, byte[] responseStatus, byte[] errorStatus) {
        return exchangeSimple(hwif, (byte) 101, CCIDSlot, new byte[]{0, 0, 0}, responseStatus, errorStatus);
    }

    /**
     * Sends cmdData as one or more 0x6F blocks and gathers the reply payloads, all under one hold
     * of the lock. Command bytes are cut into chunks of at most maxBlockLength, marked by the
     * level byte: 0 for a lone block, 1 for the first of several, 3 for middle ones and 2 for the
     * last. Once every command byte is sent, each further round sends an empty block at level 16.
     * Every reply's payload is appended to respData, and respDataLen[0] holds the running total.
     */
    protected final int transmitChainedApdu(HardwareInterface hwif, byte CCIDSlot, byte[] cmdData, int cmdDataLen, byte[] respData, int[] respDataLen, int speed) {
        int retCode = 0;
        boolean blSendCmdState = true;
        boolean blFirstCmd = true;
        int index = 0;
        byte[] sendData = new byte[this.maxBlockLength];
        byte[] receiveBuff = new byte[this.maxMessageLength];
        int[] receiveSize = new int[1];
        byte[] pChainParam = new byte[1];
        respDataLen[0] = 0;
        if (this.lock.tryLock()) {
            // Each round sends one block and reads one reply. The loop repeats while the last
            // clean reply's byte 9 is neither 0 nor 2, so values such as 1, 3 or 16 keep it going.
            do {
                Debug.recErrString((byte) 2, Debug._LINE_(), this.maxMessageLength);
                byte iCmdState;
                int iTxLen;
                if (blSendCmdState) {
                    Debug.recErrString((byte) 2, Debug._LINE_(), Boolean.toString(blFirstCmd), Integer.toString(cmdDataLen));
                    if (blFirstCmd) {
                        // Example with maxBlockLength 262 and 600 command bytes: 262 at level 1,
                        // 262 at level 3, then 76 at level 2. After that only level-16 rounds
                        // follow.
                        if (cmdDataLen <= this.maxBlockLength) {
                            iCmdState = 0;
                            iTxLen = cmdDataLen;
                        } else {
                            iCmdState = 1;
                            iTxLen = this.maxBlockLength;
                        }
                        blFirstCmd = false;
                    } else if (cmdDataLen <= this.maxBlockLength) {
                        iCmdState = 2;
                        iTxLen = cmdDataLen;
                    } else {
                        iCmdState = 3;
                        iTxLen = this.maxBlockLength;
                    }
                    cmdDataLen -= iTxLen;
                    // An empty command (length 0) is sent once at level 0 and ends the sending
                    // phase at once.
                    if (cmdDataLen == 0) {
                        blSendCmdState = false;
                    }
                    System.arraycopy(cmdData, index, sendData, 0, iTxLen);
                } else {
                    iCmdState = 16;
                    iTxLen = 0;
                }
                // sendLevelCommand takes no lock itself; it runs under the lock held here.
                retCode = sendLevelCommand(hwif, CCIDSlot, (byte) 0, iCmdState, (byte) 0, sendData, iTxLen);
                if (retCode != 0) {
                    this.lock.unlock();
                    return retCode;
                }
                // Advanced only after a successful send; it is the offset of the next chunk in
                // cmdData.
                index += iTxLen;
                // Restored each round because receiveResponse leaves the last reply length in it.
                receiveSize[0] = this.maxMessageLength;
                retCode = receiveResponse(hwif, receiveBuff, receiveSize);
                if (retCode == 0) {
                    Debug.recErrString((byte) 2, Debug._LINE_(), receiveSize[0], receiveBuff[7]);
                    int bStatus = receiveBuff[7] & 255;
                    if ((bStatus & 3) == 2) {
                        retCode = Debug.retCode((byte) 2, Debug._LINE_(), 5);
                        bStatus <<= 8;
                        this.lastStatus = bStatus + (receiveBuff[8] & 255);
                        Debug.recErrString((byte) 2, Debug._LINE_(), Integer.toHexString(this.lastStatus));
                    } else if ((bStatus & 3) == 1) {
                        retCode = Debug.retCode((byte) 2, Debug._LINE_(), 17);
                        bStatus <<= 8;
                        this.lastStatus = bStatus + (receiveBuff[8] & 255);
                        Debug.recErrString((byte) 2, Debug._LINE_(), Integer.toHexString(this.lastStatus));
                    } else if ((bStatus & 192) != 0) {
                        retCode = Debug.retCode((byte) 2, Debug._LINE_(), 2);
                        bStatus <<= 8;
                        this.lastStatus = bStatus + (receiveBuff[8] & 255);
                        Debug.recErrString((byte) 2, Debug._LINE_(), Integer.toHexString(this.lastStatus));
                    } else {
                        // Only a clean reply updates the chain byte that the loop condition tests.
                        pChainParam[0] = receiveBuff[9];
                    }
                }
                if (retCode != 0) {
                    this.lock.unlock();
                    return retCode;
                }
                Debug.recErrString((byte) 2, Debug._LINE_(), receiveSize[0]);
                iTxLen = receiveSize[0] - 10;
                // Rejects a reply shorter than the header, or one whose payload would overrun the
                // space left in respData, with code 1.
                if (iTxLen < 0 || iTxLen > respData.length - respDataLen[0]) {
                    this.lock.unlock();
                    return Debug.retCode((byte) 2, Debug._LINE_(), 1);
                }
                System.arraycopy(receiveBuff, 10, respData, respDataLen[0], iTxLen);
                respDataLen[0] = iTxLen + respDataLen[0];
            } while (pChainParam[0] != 0 && pChainParam[0] != 2);
            this.lock.unlock();
            return retCode;
        }
        return Debug.retCode((byte) 2, Debug._LINE_(), 3);
    }

    /**
     * Builds a 0x6F message with the payload length in bytes 1 and 2 and level in byte 8. It sends
     * the message with Tx and returns Tx's code. It reads no reply, resets lastStatus and takes no
     * lock. It is private and called only from transmitChainedApdu, which holds the lock. For
     * example, len 262 gives bytes 1 and 2 of 6 and 1.
     */
    private int sendLevelCommand(HardwareInterface hwif, byte CCIDSlot, byte slot, byte level, byte levelHigh, byte[] data, int len) {
        int index = 0;
        byte[] sendBuff = new byte[len + 10];
        Debug.recErrString((byte) 2, Debug._LINE_(), level, (byte) 0);
        Debug.recErrString((byte) 2, Debug._LINE_(), len);
        this.lastStatus = 0;
        sendBuff[0] = 111;
        sendBuff[1] = (byte) (len % 256);
        sendBuff[2] = (byte) (len / 256);
        sendBuff[3] = 0;
        sendBuff[4] = 0;
        sendBuff[5] = CCIDSlot;
        sendBuff[6] = sequence++;
        sendBuff[7] = 0;
        sendBuff[8] = level;
        sendBuff[9] = 0;
        while (index < len) {
            sendBuff[index + 10] = data[index];
            index++;
        }
        return hwif.Tx(sendBuff, len + 10);
    }

    /**
     * Command 0x6C with no payload. protocolNum[0] is zeroed for the request and on success holds
     * reply byte 9, while respData receives the reply payload.
     */
    protected final int getParameters(HardwareInterface hwif, byte CCIDSlot, byte[] respData, int[] respDataLen, byte[] protocolNum) {
        protocolNum[0] = 0;
        return exchangeDataOut(hwif, (byte) 108, CCIDSlot, null, 0, respData, respDataLen, protocolNum);
    }

    /**
     * Command byte 0x61 through exchangeDataOut, with cmdBuff as payload and protocolNum[0] at
     * offset 7. It therefore needs a 0x82 reply and returns reply byte 9 in protocolNum[0].
     */
    protected final int transmitApdu(HardwareInterface hwif, byte CCIDSlot, byte[] cmdBuff,
                                     int cmdLen, byte[] respBuff, int[] respLen, byte[] protocolNum) {
        return exchangeDataOut(hwif, (byte) 97, CCIDSlot, cmdBuff, cmdLen, respBuff, respLen, protocolNum);
    }

    /**
     * Sends command 0x6B carrying cmdLen command bytes and reads one reply of type 0x83 straight
     * from Rx. rxLen is in/out: on entry 0 allows up to maxMessageLength, and any other n limits
     * the read to n + 10. On a clean reply rxLen returns the payload length. A responseData too
     * small for the payload yields 8 with nothing copied but rxLen still set, and a null
     * responseData only reports the length.
     */
    protected final int sendEscape(HardwareInterface hwif, byte slot, byte[] command, int cmdLen, byte[] responseData, int[] rxLen) {
        int index = 0;
        int ccidSendCmdxEscapeReturnValue = 1;
        byte[] sendBuff = new byte[cmdLen + 10];
        byte[] receiveBuff = new byte[this.maxMessageLength];
        int[] receiveSize = new int[1];
        if (!this.lock.tryLock()) {
            ccidSendCmdxEscapeReturnValue = Debug.retCode((byte) 2, Debug._LINE_(), 3);
        } else {
            this.lastStatus = 0;
            try {
                sendBuff[0] = 107;
                sendBuff[1] = (byte) (cmdLen % 256);
                sendBuff[2] = (byte) (cmdLen / 256);
                sendBuff[3] = 0;
                sendBuff[4] = 0;
                sendBuff[5] = slot;
                sendBuff[6] = sequence++;
                sendBuff[7] = 0;
                sendBuff[8] = 0;
                sendBuff[9] = 0;
                while (index < cmdLen) {
                    sendBuff[index + 10] = command[index];
                    index++;
                }
                if (rxLen[0] == 0) {
                    receiveSize[0] = this.maxMessageLength;
                } else {
                    // Example: rxLen 20 asks for 30 bytes. With maxMessageLength 272, rxLen 300 is
                    // capped to 272.
                    receiveSize[0] = rxLen[0] + 10;
                    if (this.maxMessageLength < receiveSize[0]) {
                        receiveSize[0] = this.maxMessageLength;
                    }
                }
                ccidSendCmdxEscapeReturnValue = hwif.Tx(sendBuff, cmdLen + 10);
                if (ccidSendCmdxEscapeReturnValue != 0) {
                    this.lock.unlock();
                    return ccidSendCmdxEscapeReturnValue;
                }
                ccidSendCmdxEscapeReturnValue = hwif.Rx(receiveBuff, receiveSize);
                if (ccidSendCmdxEscapeReturnValue != 0) {
                    this.lock.unlock();
                    return ccidSendCmdxEscapeReturnValue;
                }
                Debug.recErrString((byte) 2, Debug._LINE_(), receiveBuff[0]);
                if ((receiveBuff[0] & 255) != 131) {
                    ccidSendCmdxEscapeReturnValue = Debug.retCode((byte) 2, Debug._LINE_(), 1);
                    this.lock.unlock();
                    return ccidSendCmdxEscapeReturnValue;
                }
                Debug.recErrString((byte) 2, Debug._LINE_(), receiveBuff[7]);
                int bStatus = receiveBuff[7] & 255;
                if ((bStatus & 192) == 0) {
                    if (responseData != null) {
                        if (responseData.length < receiveSize[0] - 10) {
                            ccidSendCmdxEscapeReturnValue = 8;
                        } else {
                            for (int i = 0; i < receiveSize[0] - 10; i++) {
                                responseData[i] = receiveBuff[i + 10];
                            }
                        }
                    }
                    // Set even when 8 is returned, so the caller learns the size it needs.
                    rxLen[0] = receiveSize[0] - 10;
                    this.lock.unlock();
                    return ccidSendCmdxEscapeReturnValue;
                }
                ccidSendCmdxEscapeReturnValue = Debug.retCode((byte) 2, Debug._LINE_(), 2);
                bStatus <<= 8;
                this.lastStatus = bStatus + (receiveBuff[8] & 255);
                Debug.recErrString((byte) 2, Debug._LINE_(), Integer.toHexString(this.lastStatus));
            } catch (Exception e) {
                ccidSendCmdxEscapeReturnValue = Debug.retCode((byte) 2, Debug._LINE_(), 1);
            }
            this.lock.unlock();
        }
        return ccidSendCmdxEscapeReturnValue;
    }

    /**
     * Sends a header-only message over a MessageLink instead of the hardware interface, with slot
     * byte 0 and linkSequence, and reads one 10-byte reply that must be of type 0x81. It takes no
     * lock and leaves lastStatus alone. It returns plain values: 0 on success, 2 when status bits
     * 4 to 7 are nonzero, and 1 for failed write or read, wrong type, or any exception, including
     * a null link. Its 0xF0 mask is wider than the 0xC0 of the hardware path, so status 0x10
     * counts as failed here.
     */
    private int exchangeViaLink(MessageLink link, byte command, byte[] parameter, byte[] responseStatus, byte[] errorStatus) throws NullPointerException {
        int returnValue = 1;
        byte[] sendBuff = new byte[10];
        byte[] receiveBuff = new byte[10];
        int[] receiveSize = new int[1];
        try {
            sendBuff[0] = command;
            sendBuff[1] = 0;
            sendBuff[2] = 0;
            sendBuff[3] = 0;
            sendBuff[4] = 0;
            sendBuff[5] = 0;
            sendBuff[6] = this.linkSequence++;
            sendBuff[7] = parameter[0];
            sendBuff[8] = parameter[1];
            sendBuff[9] = parameter[2];
            receiveSize[0] = 10;
            // Both calls must report true; by short-circuit, read is skipped when write fails.
            if (link.write(sendBuff, 10) && link.read(receiveBuff, receiveSize)) {
                returnValue = receiveBuff[0] & 255;
            } else {
                return 1;
            }
            if (returnValue != 129) {
                return 1;
            }
            returnValue = receiveBuff[7] & 255;
            responseStatus[0] = receiveBuff[7];
            if ((returnValue & 240) == 0) {
                errorStatus[0] = receiveBuff[9];
                return 0;
            }
            return 2;
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Command 0x63 over the link. The status outputs are discarded, so only the return value
     * reports the result.
     */
    protected final int powerOffViaLink(MessageLink link) {
        byte[] responseStatus = new byte[1];
        byte[] errorStatus = new byte[2];
        return exchangeViaLink(link, (byte) 99, new byte[]{0, 0, 0}, responseStatus, errorStatus);
    }

    /**
     * Command 0x65 over the link. It fills responseStatus[0] and, on success, errorStatus[0] with
     * reply byte 9.
     */
    protected final int getSlotStatusViaLink(MessageLink link, byte[] responseStatus, byte[] errorStatus) {
        return exchangeViaLink(link, (byte) 101, new byte[]{0, 0, 0}, responseStatus, errorStatus);
    }

    /**
     * Reads 93 bytes with one USB control transfer and compares them byte for byte against the
     * table below, then requires verifyClock and verifyRates to pass. Only eUSB hardware is
     * queried; any other type is logged and fails. The first differing offset and the byte
     * received there are logged. Because of the && chain, a failed check skips the later
     * transfers.
     */
    protected static boolean verifyDescriptor(HardwareInterface hwif) {
        boolean matches = true;
        byte[] data;
        byte[] tbuff;
        int iIndex;
        // expected configuration descriptor of the reader
        data = new byte[]{9, 2, 93, 0, 1, 1, 0, -128, 25,
                9, 4, 0, 0, 3, 11, 0, 0, 0,
                54, 33, 0, 1, 0,
                3, 3, 0, 0, 0, // 03 03 00 00 00
                116, 14, 0, 0, 116, 14, 0, 0, // 74 0E 00 00 74 0E 00 00
                1, -38, 38, 0, 0, 72, -37, 4, 0, // 01 DA 26 00 00 48 DB 04 00
                53, -2, 0, 0, 0, 7, 0, 0, 0, 0, 0, 0, 0, // 35 FE 00 00 00 07 00 00 00 00 00 00 00
                -66, 4, 4, 0, 16, 1, 0, 0, -1, -1, 0, 0, 0, 1, 7, // BE 04 04 00 10 01 00 00 FF FF 00 00 00 01 07
                5, -127, 3, 4, 0, 32, 7,
                5, 2, 2, 16, 0, 0,
                7, 5, -125, 2, 16, 0, 0};
        tbuff = new byte[255];
        int[] iCnt = new int[]{93};
        boolean received = false;
        HWType type = hwif.getHWType();
        switch (type) {
            case eUSB:
                if (hwif.usbCtrl(tbuff, 128, 6, 512, 0, iCnt)) {
                    received = true;
                }
                break;
            default:
                Debug.recErrString((byte) 19, Debug._LINE_(), type.toString());
                break;
        }
        if (received) {
            for (iIndex = 0; iIndex < 93; iIndex++) {
                if (tbuff[iIndex] != data[iIndex]) {
                    matches = false;
                    Debug.recErrString((byte) 19, Debug._LINE_(), Integer.toString(iIndex), Integer.toHexString(tbuff[iIndex] & 255));
                    break;
                }
            }
        } else {
            matches = false;
        }

        return matches && verifyClock(hwif) && verifyRates(hwif);
    }

    /**
     * Reads 4 bytes with a control transfer and requires them to equal the four-byte table. A
     * non-USB type, a failed transfer or a mismatch gives false, and the first differing offset is
     * logged.
     */
    private static boolean verifyClock(HardwareInterface hwif) {
        byte[] data = new byte[]{116, 14, 0, 0};
        byte[] tbuff = new byte[255];
        int[] iCnt = new int[]{4};
        boolean received = false;
        HWType type = hwif.getHWType();
        switch (type) {
            case eUSB:
                if (hwif.usbCtrl(tbuff, 161, 2, 0, 0, iCnt)) {
                    received = true;
                }
                break;
            default:
                Debug.recErrString((byte) 19, Debug._LINE_(), type.toString());
                break;
        }
        if (received) {
            for (int iIndex = 0; iIndex < 4; iIndex++) {
                if (tbuff[iIndex] != data[iIndex]) {
                    Debug.recErrString((byte) 19, Debug._LINE_(), Integer.toString(iIndex), Integer.toHexString(tbuff[iIndex] & 255));
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Same pattern as verifyClock for a 212-byte reply, compared against every byte of the table
     * below.
     */
    private static boolean verifyRates(HardwareInterface hwif) {
        byte[] desc = new byte[]{
                15, 7, 0, 0, -59, 7, 0, 0,
                105, 9, 0, 0, -73, 9, 0, 0,
                -13, 12, 0, 0, 29, 14, 0, 0,
                -118, 15, 0, 0, -46, 18, 0, 0,
                109, 19, 0, 0, -25, 25, 0, 0,
                59, 28, 0, 0, 21, 31, 0, 0,
                -93, 37, 0, 0, -38, 38, 0, 0,
                -50, 51, 0, 0, 117, 56, 0, 0,
                42, 62, 0, 0, 71, 75, 0, 0,
                -76, 77, 0, 0, -80, 84, 0, 0,
                63, 93, 0, 0, -101, 103, 0, 0,
                -22, 112, 0, 0, -113, 116, 0, 0,
                84, 124, 0, 0, 37, -115, 0, 0,
                -114, -106, 0, 0, 105, -101, 0, 0,
                95, -87, 0, 0, 49, -68, 0, 0,
                67, -62, 0, 0, 55, -49, 0, 0,
                -43, -31, 0, 0, 29, -23, 0, 0,
                -88, -8, 0, 0, 4, 3, 1, 0,
                74, 26, 1, 0, 27, 45, 1, 0,
                -46, 54, 1, 0, -65, 82, 1, 0,
                98, 120, 1, 0, -122, -124, 1, 0,
                109, -98, 1, 0, -87, -61, 1, 0,
                59, -46, 1, 0, 8, 6, 2, 0,
                -109, 52, 2, 0, 55, 90, 2, 0,
                -92, 109, 2, 0, 13, 9, 3, 0,
                -38, 60, 3, 0, 82, -121, 3, 0,
                72, -37, 4, 0};

        byte[] tbuff = new byte[255];
        int[] iCnt = new int[]{212};
        boolean received = false;
        HWType type = hwif.getHWType();
        switch (type) {
            case eUSB:
                if (hwif.usbCtrl(tbuff, 161, 3, 0, 0, iCnt)) {
                    received = true;
                }
                break;
            default:
                Debug.recErrString((byte) 19, Debug._LINE_(), type.toString());
                break;
        }
        if (received) {
            for (int iIndex = 0; iIndex < 212; iIndex++) {
                // Stops at the first difference, logging its offset and the byte received.
                if (tbuff[iIndex] != desc[iIndex]) {
                    Debug.recErrString((byte) 19, Debug._LINE_(), Integer.toString(iIndex), Integer.toHexString(tbuff[iIndex] & 255));
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
