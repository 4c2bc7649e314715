/*
 * Runs the lock package inside a Boot application. For each name given as an argument it resets
 * the balance, submits twenty concurrent deposits of 1 and waits for all of them before printing
 * the balances. Account keeps each balance as a string in Redis, and its MethodLock on deposit
 * makes each read-then-write run alone per name.
 */
package life.itzn.redis.lock.example;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import life.itzn.redis.lock.MethodLock;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * 使用分布式锁的示例应用：向每个账户并发存入20次1，再打印各账户余额
 */
@SpringBootApplication(scanBasePackages = "life.itzn.redis.lock")
public class LockExample {
    public static void main(String[] args) throws Exception {
        // Closing the context at the end of the try shuts down Redis connections and other beans.
        try (ConfigurableApplicationContext context = SpringApplication.run(LockExample.class, args)) {
            Account account = context.getBean(Account.class);
            // A cached pool starts threads as needed, so the twenty deposits per name overlap and
            // contend for the lock.
            ExecutorService pool = Executors.newCachedThreadPool();
            List<Future<?>> deposits = new ArrayList<>();
            for (String name : args) {
                account.clear(name);
                for (int i = 0; i < 20; i++) {
                    // The loop variable name is effectively final per iteration, so each task
                    // deposits to its own account.
                    deposits.add(pool.submit(() -> account.deposit(name, 1)));
                }
            }
            for (Future<?> deposit : deposits) {
                // get waits for each deposit and rethrows any failure, such as a lock timeout, as
                // ExecutionException, stopping main before printing.
                deposit.get();
            }
            pool.shutdown();
            for (String name : args) {
                // With the lock each name prints 20, for example "a: 20"; lost updates would show
                // a smaller number.
                System.out.println(name + ": " + account.balance(name));
            }
        }
    }

    @Component
    public static class Account {
        private final StringRedisTemplate redis;

        /**
         * 读出余额、加上金额再写回，不加锁时并发存入会丢失
         */
        @MethodLock(key = "#name", code = "account", time = 3)
        public void deposit(String name, long amount) {
            redis.opsForValue().set("balance:" + name, String.valueOf(balance(name) + amount));
        }

        public long balance(String name) {
            String balance = redis.opsForValue().get("balance:" + name);
            // A missing balance key reads as 0, which is also the state clear leaves behind.
            return null == balance ? 0 : Long.parseLong(balance);
        }

        public void clear(String name) {
            redis.delete("balance:" + name);
        }

        public Account(StringRedisTemplate redis) {
            this.redis = redis;
        }
    }
}
