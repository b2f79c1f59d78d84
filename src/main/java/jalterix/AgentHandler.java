/*
 * Callback through which an agent reports events to its owner; DeviceHandler implements it.
 */
package jalterix;

/**接收agent的通知, 连接断开时opcode为902
 *
 */
public interface AgentHandler {
    void notifyCall(int opcode, int a, int b);
}
