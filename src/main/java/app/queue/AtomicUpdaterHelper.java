/*
 * Performs the compare-and-set steps and ordered writes that a queued synchronizer needs, through
 * five field updaters passed in at construction. Each cas method loops, retrying while the field
 * still reads as the expected value and returning false once it reads as anything else. casWaiter
 * always swaps in SentinelNode.INSTANCE as the new waiter. setNext and setThread use lazySet, an
 * ordered write that does not wait to become visible to other threads.
 */
package app.queue;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import support.FragmentProvider;

// Lock-free updates through field updaters
public final class AtomicUpdaterHelper extends FragmentProvider
{
  /**
   * Each updater must target the matching field of QueueNode or QueuedSynchronizer, because the
   * methods pass those objects straight to it.
   */
  public final AtomicReferenceFieldUpdater threadUpdater;
  public final AtomicReferenceFieldUpdater nextUpdater;
  public final AtomicReferenceFieldUpdater headUpdater;
  public final AtomicReferenceFieldUpdater waiterUpdater;
  public final AtomicReferenceFieldUpdater stateUpdater;
  
  @Override
  public final boolean casState(final QueuedSynchronizer syncronizer, final Object o, final Object o2) {
    // For example, if state already holds another object, the check returns false after one failed
    // attempt, and if it holds o, the first compareAndSet succeeds.
    while (!this.stateUpdater.compareAndSet(syncronizer, o, o2)) {
      if (this.stateUpdater.get(syncronizer) != o) {
        return false;
      }
    }
    return true;
  }
  
  @Override
  public final boolean casWaiter(final QueuedSynchronizer syncronizer, final SentinelNode sentinelNode) {
    final SentinelNode instance = SentinelNode.INSTANCE;
    while (!this.waiterUpdater.compareAndSet(syncronizer, sentinelNode, instance)) {
      if (this.waiterUpdater.get(syncronizer) != sentinelNode) {
        return false;
      }
    }
    return true;
  }
  
  @Override
  public final boolean casHead(final QueuedSynchronizer syncronizer, final QueueNode queueNode, final QueueNode queueNode2) {
    while (!this.headUpdater.compareAndSet(syncronizer, queueNode, queueNode2)) {
      if (this.headUpdater.get(syncronizer) != queueNode) {
        return false;
      }
    }
    return true;
  }
  
  @Override
  public final void setNext(final QueueNode queueNode, final QueueNode queueNode2) {
    // lazySet suffices where a later volatile write or CAS publishes the link to other threads.
    this.nextUpdater.lazySet(queueNode, queueNode2);
  }
  
  @Override
  public final void setThread(final QueueNode queueNode, final Thread thread) {
    this.threadUpdater.lazySet(queueNode, thread);
  }
  
  public AtomicUpdaterHelper(final AtomicReferenceFieldUpdater threadUpdater, final AtomicReferenceFieldUpdater nextUpdater, final AtomicReferenceFieldUpdater headUpdater, final AtomicReferenceFieldUpdater waiterUpdater, final AtomicReferenceFieldUpdater stateUpdater) {
    this.threadUpdater = threadUpdater;
    this.nextUpdater = nextUpdater;
    this.headUpdater = headUpdater;
    this.waiterUpdater = waiterUpdater;
    this.stateUpdater = stateUpdater;
  }
}
