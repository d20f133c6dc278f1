/*
 * A two-state event machine: public calls and a poller turn requests into events, and dispatch
 * hands each one to the current state's handleEvent under a lock on the state holder. The idle
 * state goes active on event1. The active state goes back to idle on event1, and also falls back
 * when the poll count grows too high. setState swaps the current state, relabels the logger, and
 * starts or stops the poller to match the new state's isPolling, so polling runs only while a
 * polling state is current.
 */
package com.ralrevio.common.util;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Poller;

public class StateMachineTemplate {

    @NonNull
    private static final Logger logger = new Logger("StateMachineTemplate");

    private static enum Event {
        event1, event2, poll
    }

    private abstract class State {

        /**
         * The layout of args depends on the event; the result is what dispatch and the public
         * methods return.
         */
        abstract boolean handleEvent(@NonNull Event event, @NonNull Object... args);

        boolean ignoreEvent(@NonNull Event event) {
            logger.i("handleEvent ignore", event);
            return true;
        }

        abstract boolean isPolling();

        /**
         * Unlike ignoreEvent, this returns false, so the caller learns that the event did not fit
         * this state.
         */
        boolean unexpectedEvent(@NonNull Event event) {
            logger.i("handleEvent unexpected", event);
            return false;
        }

        @NonNull
        @Override
        public abstract String toString();
    }

    private class StateHolder {

        /**
         * The machine begins idle, and every later change goes through setState.
         */
        @NonNull
        State current = new IdleState();

    }

    private class IdleState extends State {

        private IdleState() {
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
            case event1:
                setState(new ActiveState());
                return true;
            case event2:
                return ignoreEvent(event);
            case poll:
                return unexpectedEvent(event);
            default:
                Logger.assert_("Unhandled event " + event + "in state" + this);
                return false;
            }
        }

        @Override
        boolean isPolling() {
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return "State1";
        }

    }

    private class ActiveState extends State {

        private ActiveState() {
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
            case event1:
                // event1 comes from doSomething1 with args [msg, cnt], so these casts depend on
                // that order.
                String msg = (String) args[0];
                Long cnt = (Long) args[1];
                assert (msg != null);
                assert (cnt != null);

                logger.e("handleEvent", event, msg, cnt);
                setState(new IdleState());
                return true;
            case event2:
                return unexpectedEvent(event);
            case poll:
                Long pollCount = (Long) args[0];
                assert (pollCount != null);
                // With a count above 30, the state falls back to idle, which stops the poller;
                // otherwise any count divisible by 5, such as 10 or 15, only logs.
                if (pollCount > 30) {
                    setState(new IdleState());
                } else if (pollCount % 5 == 0) {
                    logger.i("handleEvent", event, "still", this);
                }
                return true;
            default:
                Logger.assert_("Unhandled event " + event + "in state" + this);
                return false;
            }

        }

        @Override
        boolean isPolling() {
            return true;
        }

        @NonNull
        @Override
        public String toString() {
            return "State2";
        }

    }

    @NonNull
    private final StateHolder state = new StateHolder();

    private final Poller poller = new Poller(1000, "StateMachineTemplate") { 

        @Override
        protected void onPoll() {
            // Feeds getPollCountSec into the same dispatch path as the public calls, as args[0].
            dispatch(Event.poll, poller.getPollCountSec());
        }

    };

    public boolean doSomething1(@NonNull String msg, long cnt) {
        logger.i("doSomething1", msg, cnt);

        return dispatch(Event.event1, msg, cnt); // varargs
    }

    public boolean doSomething2() {
        logger.i("doSomething2");

        return dispatch(Event.event2);
    }

    private boolean dispatch(@NonNull Event event, @NonNull Object... args) {
        // Locking the holder keeps a handler and any setState it triggers atomic with respect to
        // other dispatches; setState takes the same lock again, which Java monitors allow.
        synchronized (state) {
            return state.current.handleEvent(event, args);
        }
    }

    private boolean setState(@NonNull State newState) {
        synchronized (state) {
            logger.i("setState", state.current, "to", newState);

            state.current = newState;
            logger.setPrefix(newState.toString());

            if (newState.isPolling()) {
                poller.restart();
            } else {
                poller.stop();
            }
            return true;
        }
    }
}
