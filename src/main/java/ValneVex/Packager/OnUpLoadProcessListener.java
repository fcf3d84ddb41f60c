package ValneVex.Packager;

/**
 * Progress listener handed with an MCU or FPGA image to the native upload
 * (MotionControl.UpLoadMcuProgramme / UpLoadFpgaProgramme); only native code calls it back.
 */
public interface OnUpLoadProcessListener {
}
