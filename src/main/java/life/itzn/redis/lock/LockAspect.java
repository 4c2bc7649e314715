/*
 * Wraps every method annotated with MethodLock in a Redis-backed lock. The key comes from the
 * annotation's SpEL expression, evaluated against the call's arguments, and a lock for that key is
 * taken from LockFactory. The method runs only once tryLock succeeds within the annotation's wait
 * time. try-with-resources releases the lock after the method returns or throws.
 */
package life.itzn.redis.lock;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class LockAspect {
    private final LockFactory lockFactory;
    private final ExpressionParser parser = new SpelExpressionParser();
    private final ParameterNameDiscoverer discoverer = new DefaultParameterNameDiscoverer();

    @Around("@annotation(methodLock)")
    public Object around(ProceedingJoinPoint joinPoint, MethodLock methodLock) throws Throwable {
        String lockKey = getLockKey(joinPoint, methodLock);
        // close() calls unlock(), which returns at once when this thread holds nothing, so a
        // failed tryLock leaves without touching Redis.
        try (RedisLock redisLock = lockFactory.get(lockKey)) {
            if (!redisLock.tryLock(methodLock.time(), methodLock.unit())) {
                throw new RuntimeException("获取分布式锁失败，key：" + lockKey);
            }
            return joinPoint.proceed();
        }
    }

    /**
     * Each parameter becomes a SpEL variable, so with key "#user.name" and code "order" the result
     * is "order:" followed by that name.
     */
    private String getLockKey(ProceedingJoinPoint joinPoint, MethodLock methodLock) {
        Method method = ((MethodSignature) joinPoint.getSignature()).getMethod();
        String[] parameterNames = discoverer.getParameterNames(method);
        // Names can be null when neither debug info nor parameter metadata is available, and then
        // no SpEL variable could be bound.
        if (null == parameterNames) {
            throw new IllegalArgumentException("参数不允许为空");
        }
        Object[] args = joinPoint.getArgs();
        StandardEvaluationContext context = new StandardEvaluationContext();
        for (int i = 0; i < parameterNames.length; i++) {
            context.setVariable(parameterNames[i], args[i]);
        }
        if (methodLock.code().isEmpty()) {
            return parser.parseExpression(methodLock.key()).getValue(context, String.class);
        } else {
            return methodLock.code() + ":" + parser.parseExpression(methodLock.key()).getValue(context, String.class);
        }
    }

    public LockAspect(LockFactory lockFactory) {
        this.lockFactory = lockFactory;
    }
}
