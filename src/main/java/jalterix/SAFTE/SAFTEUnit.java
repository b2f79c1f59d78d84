/*
 * Identifies one SAFTE unit by its number; having no equals or hashCode, it acts as a map key by
 * instance.
 */
package jalterix.SAFTE;

/**一个SAFTE单元, typeCode为2时是机箱
 *
 */
public class SAFTEUnit {
    public int number;
    public int typeCode;

    public SAFTEUnit(int number, int typeCode) {
        this.number = number;
        this.typeCode = typeCode;
    }
}
