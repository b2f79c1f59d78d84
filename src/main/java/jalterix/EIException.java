/*
 * Signals that the agent answered a command with a nonzero status; the message holds the opcode
 * and that status.
 */
package jalterix;

/**agent以非0状态回复了命令
 *
 */
public class EIException extends Exception {
    public EIException(int opcode, int status) {
        super("command " + opcode + " failed, status " + status);
    }
}
