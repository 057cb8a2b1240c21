// Stand-in for ProjectE's PlayerKnowledgeChangeEvent: plain, written from this mod's calls.
package moze_intel.projecte.api.event;

public class PlayerKnowledgeChangeEvent {
}
