/*
 * Distributed lock on one Redis key whose value is a random id for this instance, paired with a
 * local ReentrantLock that serialises this process's threads before any of them talks to Redis.
 * Each acquire path takes the local lock first, then polls the Lua lock script every 100 ms; the
 * script sets the key with a millisecond expiry only when the key is absent. Unlock releases Redis
 * only on the outermost local release, through a script that deletes the key only while it still
 * holds this id.
 */
package life.itzn.redis.lock;

import java.io.Closeable;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.Data;
import lombok.Lombok;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;

@Data
public class RedisLock implements Lock, Closeable {
    private final String key;
    private final long time;
    private final TimeUnit unit;
    /**
     * True once the Redis key was written by this instance; a script reply of 2 counts as success
     * only while this is true.
     */
    private volatile boolean owner;
    private volatile long lockAt;
    private final StringRedisTemplate redis;
    private final String id = UUID.randomUUID().toString();
    private final ReentrantLock localLock = new ReentrantLock();
    /**
     * Field initialisers run before the Lombok-generated constructor body, so both scripts exist
     * for every instance.
     */
    private final RedisScript<Long> lockScript = lockScript();
    private final RedisScript<Long> unlockScript = unlockScript();

    @Override
    public void lock() {
        localLock.lock();
        // 被中断时继续尝试，直到获取锁
        while (true) {
            try {
                while (!obtainLock()) {
                    TimeUnit.MILLISECONDS.sleep(100);
                }
                return;
            } catch (InterruptedException ignore) {
            } catch (RuntimeException e) {
                // A Redis error ends the wait, and the local lock is dropped so it is not left
                // held with no Redis lock behind it.
                localLock.unlock();
                throw e;
            }
        }
    }

    @Override
    public void lockInterruptibly() {
        // The hold count from before the call lets the catch block tell whether this call added a
        // local hold that must be undone.
        int holdCount = localLock.getHoldCount();
        try {
            localLock.lockInterruptibly();
            while (!obtainLock()) {
                TimeUnit.MILLISECONDS.sleep(100);
            }
        } catch (Throwable throwable) {
            if (localLock.getHoldCount() > holdCount) {
                localLock.unlock();
            }
            throw Lombok.sneakyThrow(throwable);
        }
    }

    @Override
    public boolean tryLock() {
        if (!localLock.tryLock()) {
            return false;
        }
        boolean locked = false;
        try {
            return locked = obtainLock();
        } finally {
            if (!locked) {
                localLock.unlock();
            }
        }
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    @Override
    public boolean tryLock(long time, TimeUnit unit) {
        int holdCount = localLock.getHoldCount();
        try {
            // One deadline covers both waits: with 5 SECONDS, local queueing that takes 2000 ms
            // leaves about 3000 ms for polling Redis.
            long expire = System.currentTimeMillis() + unit.toMillis(time);
            if (!localLock.tryLock(time, unit)) {
                return false;
            }
            while (true) {
                if (System.currentTimeMillis() > expire) {
                    localLock.unlock();
                    return false;
                }
                if (obtainLock()) {
                    return true;
                }
                TimeUnit.MILLISECONDS.sleep(100);
            }
        } catch (Throwable throwable) {
            if (localLock.getHoldCount() > holdCount) {
                localLock.unlock();
            }
            throw Lombok.sneakyThrow(throwable);
        }
    }

    private boolean obtainLock() {
        // The expiry comes from the constructor's time and unit, not from tryLock's arguments;
        // with 30 SECONDS the script receives "30000" for PX.
        Long result = redis.execute(lockScript, Collections.singletonList(key), id, String.valueOf(unit.toMillis(time)));
        if (null == result) {
            throw new RuntimeException("获取锁失败，key：" + key);
        }
        // 锁获取失败
        if (result == 0) {
            return false;
        }
        // 锁获取成功
        if (result == 1) {
            lockAt = System.currentTimeMillis();
            return owner = true;
        }
        // 重复锁定
        if (result == 2) {
            // A reply of 2 means the key already holds this id, as when the same thread locks
            // again reentrantly.
            return owner;
        }
        // 非法返回值
        throw new RuntimeException("获取锁错误，出现非法值：" + result);
    }

    @Override
    public void unlock() {
        if (!localLock.isHeldByCurrentThread()) {
            return;
        }
        // Only the last local hold deletes the Redis key; inner releases of a reentrant hold just
        // drop one local count.
        if (owner && localLock.getHoldCount() <= 1) {
            try {
                // The script replies 1 when the key is deleted, 3 when the key is gone (expired),
                // and 2 when another id holds it.
                Long result = redis.execute(unlockScript, Collections.singletonList(key), id);
                if (null == result) {
                    throw new RuntimeException("释放锁失败，key：" + key);
                }
                if (result == 1) {
                    return;
                }
                if (result == 2) {
                    throw new RuntimeException("释放锁冲突，key：" + key);
                }
                if (result == 3) {
                    throw new RuntimeException("释放锁失效，key：" + key);
                }
                if (result == 0) {
                    throw new RuntimeException("释放锁失败，key：" + key);
                }
                throw new RuntimeException("释放锁错误，出现非法值：" + result);
            } finally {
                // Runs even when the script call fails, so ownership is cleared and the thread
                // never keeps the local hold after an error.
                owner = false;
                localLock.unlock();
            }
        }
        localLock.unlock();
    }

    @Override
    public Condition newCondition() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() {
        unlock();
    }

    public long getMaxLockTime() {
        // lockAt is set on each successful acquire, so this is the epoch millisecond at which that
        // acquire's Redis expiry falls.
        return lockAt + unit.toMillis(time);
    }

    private RedisScript<Long> lockScript() {
        String script =
                "local id = redis.call('GET', KEYS[1])\n" +
                        "if id == ARGV[1] then\n" +
                        "return 2\n" +
                        "elseif not id then\n" +
                        "redis.call('SET', KEYS[1], ARGV[1], 'PX', ARGV[2])\n" +
                        "return 1\n" +
                        "end\n" +
                        "return 0";
        return new DefaultRedisScript<>(script, Long.class);
    }

    private RedisScript<Long> unlockScript() {
        String script =
                "local id = redis.call('GET', KEYS[1])\n" +
                        "if id == ARGV[1] then\n" +
                        "return redis.call('DEL', KEYS[1])\n" +
                        "elseif not id then\n" +
                        "return 3\n" +
                        "end\n" +
                        "return 2";
        return new DefaultRedisScript<>(script, Long.class);
    }
}
