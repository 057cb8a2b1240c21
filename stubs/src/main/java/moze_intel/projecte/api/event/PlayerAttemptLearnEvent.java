// Stand-in for ProjectE's PlayerAttemptLearnEvent: plain, written from this mod's calls.
package moze_intel.projecte.api.event;

public class PlayerAttemptLearnEvent {
}
