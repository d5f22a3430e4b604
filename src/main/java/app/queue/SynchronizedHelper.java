/*
 * Offers the same update operations as the field-updater helper, but each compare-and-set holds
 * the synchronizer's own lock while it compares by reference and writes. setNext and setThread are
 * plain field writes.
 */
package app.queue;

import support.FragmentProvider;

// Fallback that guards each update with the synchronizer's monitor
public final class SynchronizedHelper extends FragmentProvider
{
  @Override
  public final boolean casState(final QueuedSynchronizer next, final Object o, final Object state) {
    // Holding the lock makes the check and the write one step for any caller that also locks this
    // synchronizer; comparison is by reference, so an equal but distinct object fails.
    synchronized (next) {
      if (next.state == o) {
        next.state = state;
        return true;
      }
      return false;
    }
  }
  
  @Override
  public final boolean casWaiter(final QueuedSynchronizer queuedSynchronizer, final SentinelNode waiter) {
    // As in the atomic version, success always leaves SentinelNode.INSTANCE in the waiter field.
    final SentinelNode instance = SentinelNode.INSTANCE;
    synchronized (queuedSynchronizer) {
      if (queuedSynchronizer.waiter == waiter) {
        queuedSynchronizer.waiter = instance;
        return true;
      }
      return false;
    }
  }
  
  @Override
  public final boolean casHead(final QueuedSynchronizer next, final QueueNode queueNode, final QueueNode head) {
    synchronized (next) {
      if (next.head == queueNode) {
        next.head = head;
        return true;
      }
      return false;
    }
  }
  
  @Override
  public final void setNext(final QueueNode queueNode, final QueueNode next) {
    // Written without taking the lock, unlike the three cas methods.
    queueNode.next = next;
  }
  
  @Override
  public final void setThread(final QueueNode queueNode, final Thread thread) {
    queueNode.thread = thread;
  }
}
