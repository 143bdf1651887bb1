package memory;

/** The bytes the sample buffers of one packet writer have grown by; growth stops at 32 MiB. */
public final class MemoryBudget {
  public int allocatedBytes;
}
