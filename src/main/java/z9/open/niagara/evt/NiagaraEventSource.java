package z9.open.niagara.evt;

/**
 * A source of live station events, delivered to one listener between start() and stop().
 */
public interface NiagaraEventSource
{
  /** Starts delivering to the listener; a second start replaces the first. */
  void start(NiagaraEventListener listener);

  /** Stops delivering; what is still queued is dropped. */
  void stop();
}
