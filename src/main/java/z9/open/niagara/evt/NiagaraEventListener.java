package z9.open.niagara.evt;

/**
 * Receives what a {@link NiagaraEventSource} reports. Whoever starts the source hands it in; calls
 * may come from the source's worker, the start() caller and the tickDoorStates() caller.
 */
public interface NiagaraEventListener
{
  void onAccessEvent(AccessEventDef event);

  void onDoorStateEvent(NiagaraEventDef event);

  void onDoorStatus(NiagaraStatusDef status);

  void onSubcontrollerStatus(SubcontrollerStatusDef status);
}
