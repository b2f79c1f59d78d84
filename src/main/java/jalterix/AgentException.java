/*
 * Carries the opcode and status of a failed agent exchange as public fields, so callers can tell
 * the kinds of failure apart.
 */
package jalterix;

/**与agent通信失败: 900 回复不同步, 901 被中断, 902 连接断开
 *
 */
public class AgentException extends Exception {
    public int opcode;
    public int status;
    public AgentException(int opcode, int status) {
        super("agent error " + opcode + ", status " + status);
        this.opcode = opcode;
        this.status = status;
    }
}
