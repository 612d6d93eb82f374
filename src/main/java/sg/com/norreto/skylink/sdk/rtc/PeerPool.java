/*
 * Holds the peers up to the maximum count set by the peer policy, and keeps any peer the policy
 * reports as MCU in its own field instead of the map, where it does not count towards capacity.
 * Adding and removing ordinary peers, and the capacity check, run inside a synchronized block on
 * poolLock, with Utils calls logging waiting, acquired and released around it.
 */
package sg.com.norreto.skylink.sdk.rtc;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class PeerPool {

    private PeerPolicy peerPolicy;
    private NamedLock poolLock = new NamedLock("PeerPool");

    Map<String, Peer> peers;
    Peer mcuPeer;

    public PeerPool(PeerPolicy peerPolicy) {

        this.peerPolicy = peerPolicy;
        this.peers = new ConcurrentHashMap<>(peerPolicy.getMaxPeers()); // Setting 'initial capacity' of the internal structure.

    }

    final boolean addPeer(Peer peer) {

        boolean peerAdded = false;

        if (isMcuPeer(peer.peerId)) {
            // The MCU peer is kept apart from the pool and does not count towards its capacity.
            mcuPeer = peer;
            peerAdded = true;
        } else {
            Utils.lockWaiting(poolLock);
            synchronized (poolLock) {
                Utils.lockAcquired(poolLock);
                // hasCapacity takes poolLock again, which Java monitors allow for the thread that
                // already holds it. Checking and putting under one hold stops two adds from both
                // passing the check: with max 4 and 3 peers, the first add gets in and the second
                // sees 4 and returns false.
                if (hasCapacity()) {
                    peers.put(peer.peerId, peer);
                    peerAdded = true;
                }
            }
            Utils.lockReleased(poolLock);
        }

        return peerAdded;

    }

    final boolean hasCapacity() {

        boolean hasCapacity = false;

        Utils.lockWaiting(poolLock);
        synchronized (poolLock) {
            Utils.lockAcquired(poolLock);
            if (getPeerCount() < this.peerPolicy.getMaxPeers()) {
                hasCapacity = true;
            }
        }
        Utils.lockReleased(poolLock);

        return hasCapacity;

    }

    final Set<String> getPeerIds() {
        // The key set is a live view backed by the ConcurrentHashMap, so later adds and removes
        // show through it.
        return peers.keySet();
    }

    final int getPeerCount() {
        return peers.size();
    }

    final Peer removePeer(String peerId) {

        Peer removedPeer;

        // The MCU field is cleared without poolLock; an unknown id yields null.
        if (isMcuPeer(peerId)) {
            removedPeer = mcuPeer;
            mcuPeer = null;
        } else {
            Utils.lockWaiting(poolLock);
            synchronized (poolLock) {
                Utils.lockAcquired(poolLock);
                removedPeer = peers.remove(peerId);
            }
            Utils.lockReleased(poolLock);
        }

        return removedPeer;

    }

    final boolean isMcuPeer(String peerId) {
        return this.peerPolicy.isPeerMcu(peerId);
    }

}
