/*
 * Reads Kafka producer and consumer records through cached reflective Methods, and wraps producer
 * send callbacks and Spring Kafka share-consumer listeners with probe classes from
 * CallbackProbeFactory. The static initializer resolves the producer callback factory and all
 * record accessors in one try block, so a failure at any step leaves that accessor and every later
 * one null. Listener wrappers are built lazily on the first preparePollResult call, because
 * finding the genericListener field needs a real consumer class. Getters return fixed defaults on
 * null input or failure. The unqualified getters pick the consumer or producer variant by testing
 * whether the argument is a ConsumerRecord.
 */
package com.zendeno.agent.callee.context.kafka;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.callback.CallbackFactory;
import com.zendeno.agent.probe.callback.CallbackProbeFactory;
import com.zendeno.agent.probe.callback.WrappedListener;
import com.zendeno.agent.probe.kafka.KafkaContext;
import com.zendeno.agent.util.reflect.FieldLookup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class KafkaContextImpl implements KafkaContext {

    public static final KafkaContextImpl INSTANCE = new KafkaContextImpl();
    /**
     * Built once in the static block; when it is null, wrapRecord hands callbacks back unchanged.
     */
    private static final CallbackFactory producerCallbackWrapper;
    /**
     * Set once initWrappers has run, whether or not it succeeded. It is volatile so the unlocked
     * check in preparePollResult sees the write, and with it the three fields below that are
     * written before it.
     */
    private static volatile boolean initialized;
    /**
     * Not final, because initWrappers fills it from the first consumer's class rather than at
     * class load.
     */
    private static Field genericListenerField;
    private static CallbackFactory shareListenerWrapper;
    private static CallbackFactory acknowledgingShareListenerWrapper;
    private static final Method producerRecordTopic;
    private static final Method producerRecordHeaders;
    private static final Method producerRecordKey;
    private static final Method producerRecordValue;
    private static final Method recordMetadataPartition;
    private static final Method recordMetadataKeySize;
    private static final Method recordMetadataValueSize;
    private static final Method headersLastHeader;
    private static final Method headerValue;
    private static final Method consumerRecordsIsEmpty;
    private static final Method consumerRecordsCount;
    private static final Method consumerRecordTopic;
    private static final Method consumerRecordPartition;
    private static final Method consumerRecordHeaders;
    private static final Method consumerRecordKey;
    private static final Method consumerRecordValue;
    private static final Method consumerRecordKeySize;
    private static final Method consumerRecordValueSize;
    private static final Method consumerRecordOffset;

    static {
        // All lookups share one try and run in order, so a missing RecordMetadata method also
        // leaves the header and every consumer accessor null.
        CallbackFactory producerCallbackWrapperLocal = null;
        Method producerRecordTopicMethod = null;
        Method producerRecordHeadersMethod = null;
        Method producerRecordKeyMethod = null;
        Method producerRecordValueMethod = null;
        Method headersLastHeaderMethod = null;
        Method headerValueMethod = null;
        Method consumerRecordsIsEmptyMethod = null;
        Method consumerRecordsCountMethod = null;
        Method consumerRecordTopicMethod = null;
        Method consumerRecordPartitionMethod = null;
        Method consumerRecordHeadersMethod = null;
        Method consumerRecordKeyMethod = null;
        Method consumerRecordValueMethod = null;
        Method consumerRecordKeySizeMethod = null;
        Method consumerRecordValueSizeMethod = null;
        Method consumerRecordOffsetMethod = null;
        Method recordMetadataPartitionMethod = null;
        Method recordMetadataKeySizeMethod = null;
        Method recordMetadataValueSizeMethod = null;
        try {
            // Created first, so if the Kafka Callback class is absent, no record accessor is
            // resolved either.
            producerCallbackWrapperLocal = CallbackProbeFactory.createFactory(Class.forName("org.apache.kafka.clients.producer.Callback"),
                    "com/zendeno/agent/callee/KafkaCallback",
                    true,
                    CallbackProbeFactory.AccessMode.FINAL,
                    CallbackProbeFactory.AccessMode.NONE, CallbackProbeFactory.AccessMode.FINAL, true);
            Class<?> producerRecordClass = Class.forName("org.apache.kafka.clients.producer.ProducerRecord");
            producerRecordTopicMethod = producerRecordClass.getMethod("topic");
            producerRecordHeadersMethod = producerRecordClass.getMethod("headers");
            producerRecordKeyMethod = producerRecordClass.getMethod("key");
            producerRecordValueMethod = producerRecordClass.getMethod("value");
            Class<?> recordMetadataClass = Class.forName("org.apache.kafka.clients.producer.RecordMetadata");
            recordMetadataPartitionMethod = recordMetadataClass.getMethod("partition");
            recordMetadataKeySizeMethod = recordMetadataClass.getMethod("serializedKeySize");
            recordMetadataValueSizeMethod = recordMetadataClass.getMethod("serializedValueSize");
            // Headers.lastHeader(String) and Header.value() serve readHeader for both producer and
            // consumer records.
            Class<?> headersClass = Class.forName("org.apache.kafka.common.header.Headers");
            headersLastHeaderMethod = headersClass.getMethod("lastHeader", String.class);
            Class<?> headerClass = Class.forName("org.apache.kafka.common.header.Header");
            headerValueMethod = headerClass.getMethod("value");
            Class<?> consumerRecordsClass = Class.forName("org.apache.kafka.clients.consumer.ConsumerRecords");
            consumerRecordsIsEmptyMethod = consumerRecordsClass.getMethod("isEmpty");
            consumerRecordsCountMethod = consumerRecordsClass.getMethod("count");
            Class<?> consumerRecordClass = Class.forName("org.apache.kafka.clients.consumer.ConsumerRecord");
            consumerRecordTopicMethod = consumerRecordClass.getMethod("topic");
            consumerRecordPartitionMethod = consumerRecordClass.getMethod("partition");
            consumerRecordHeadersMethod = consumerRecordClass.getMethod("headers");
            consumerRecordKeyMethod = consumerRecordClass.getMethod("key");
            consumerRecordValueMethod = consumerRecordClass.getMethod("value");
            consumerRecordKeySizeMethod = consumerRecordClass.getMethod("serializedKeySize");
            consumerRecordValueSizeMethod = consumerRecordClass.getMethod("serializedValueSize");
            consumerRecordOffsetMethod = consumerRecordClass.getMethod("offset");
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        producerCallbackWrapper = producerCallbackWrapperLocal;
        recordMetadataPartition = recordMetadataPartitionMethod;
        recordMetadataKeySize = recordMetadataKeySizeMethod;
        recordMetadataValueSize = recordMetadataValueSizeMethod;
        producerRecordTopic = producerRecordTopicMethod;
        producerRecordHeaders = producerRecordHeadersMethod;
        producerRecordKey = producerRecordKeyMethod;
        producerRecordValue = producerRecordValueMethod;
        headersLastHeader = headersLastHeaderMethod;
        headerValue = headerValueMethod;
        consumerRecordsIsEmpty = consumerRecordsIsEmptyMethod;
        consumerRecordsCount = consumerRecordsCountMethod;
        consumerRecordTopic = consumerRecordTopicMethod;
        consumerRecordPartition = consumerRecordPartitionMethod;
        consumerRecordHeaders = consumerRecordHeadersMethod;
        consumerRecordKey = consumerRecordKeyMethod;
        consumerRecordValue = consumerRecordValueMethod;
        consumerRecordKeySize = consumerRecordKeySizeMethod;
        consumerRecordValueSize = consumerRecordValueSizeMethod;
        consumerRecordOffset = consumerRecordOffsetMethod;
    }

    /**
     * Returns the wrapper built from callback, payload and record when the factory exists and
     * produces one, otherwise the original callback, so the result can always stand in for the
     * callback passed.
     */
    @Override
    public Object wrapRecord(Object callback, Object payload, Object record) {
        if (producerCallbackWrapper != null) {
            WrappedListener wrapped = producerCallbackWrapper.create(callback, payload, record, 1);
            if (wrapped != null) return wrapped;
        }
        return callback;
    }

    /**
     * Replaces the consumer's genericListener field with a wrapped listener. The first call
     * triggers initWrappers; after that, a null wrapper or field makes every call return at once.
     */
    @Override
    public void preparePollResult(Object consumer) {
        if (!initialized) initWrappers(consumer);
        if (genericListenerField == null || shareListenerWrapper == null || acknowledgingShareListenerWrapper == null) return;
        try {
            Object listener = genericListenerField.get(consumer);
            if (listener == null) return;
            // Skip listeners that are already wrapped
            String className = listener.getClass().getName().replace('.', '/');
            if (className.equals("com/zendeno/agent/callee/KafkaShareListener")
                    || className.equals("com/zendeno/agent/callee/KafkaAcknowledgingShareListener")) return;
            // A listener implementing AcknowledgingShareConsumerAwareMessageListener gets that
            // wrapper; every other listener gets the GenericMessageListener one.
            CallbackFactory wrapper = acknowledgingShareListenerWrapper.getWrappedClass().isInstance(listener)
                    ? acknowledgingShareListenerWrapper : shareListenerWrapper;
            WrappedListener wrapped = wrapper.create(listener, null, null, 0);
            // The field is written only when the factory returned a wrapper; a null leaves the
            // original listener installed.
            if (wrapped != null) genericListenerField.set(consumer, wrapped);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
    }

    /**
     * Synchronized with a second check of initialized, so concurrent first calls run the setup
     * once. initialized is set after the try even on failure, so a failed setup is not retried and
     * preparePollResult keeps returning early.
     */
    private static synchronized void initWrappers(Object consumer) {
        if (initialized) return;
        try {
            shareListenerWrapper = CallbackProbeFactory.createFactory(Class.forName("org.springframework.kafka.listener.GenericMessageListener"),
                    "com/zendeno/agent/callee/KafkaShareListener", false,
                    CallbackProbeFactory.AccessMode.NONE, CallbackProbeFactory.AccessMode.NONE,
                    CallbackProbeFactory.AccessMode.NONE, true);
            acknowledgingShareListenerWrapper = CallbackProbeFactory.createFactory(
                    Class.forName("org.springframework.kafka.listener.AcknowledgingShareConsumerAwareMessageListener"),
                    "com/zendeno/agent/callee/KafkaAcknowledgingShareListener", false,
                    CallbackProbeFactory.AccessMode.NONE, CallbackProbeFactory.AccessMode.NONE,
                    CallbackProbeFactory.AccessMode.NONE, true);
            // The field is found on the first consumer seen and reused for all later ones; a
            // consumer of an unrelated class makes Field.get throw, and the throwable goes to
            // ProbeHandler.
            genericListenerField = FieldLookup.findField(consumer.getClass(), "genericListener").value;
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        initialized = true;
    }

    /**
     * Producer getters read either ProducerRecord (topic, key, value, headers) or RecordMetadata
     * (partition, serialized sizes). Each returns a fixed default instead of throwing: "" for the
     * topic, 0 for the partition, -1 for sizes, null for the key and value.
     */
    public String getProducerTopic(Object record) {
        if (record == null || producerRecordTopic == null) return "";
        try {
            return (String) producerRecordTopic.invoke(record);
        } catch (Throwable t) {
            return "";
        }
    }

    public int getProducerPartition(Object recordMetadata) {
        if (recordMetadata == null || recordMetadataPartition == null) return 0;
        try {
            return (int) recordMetadataPartition.invoke(recordMetadata);
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Returns -1 when the size cannot be read; Kafka also reports -1 for a null key, so callers
     * see the same value for both cases.
     */
    public int getProducerKeySize(Object recordMetadata) {
        if (recordMetadata == null || recordMetadataKeySize == null) return -1;
        try {
            return (int) recordMetadataKeySize.invoke(recordMetadata);
        } catch (Throwable t) {
            return -1;
        }
    }

    public int getProducerValueSize(Object recordMetadata) {
        if (recordMetadata == null || recordMetadataValueSize == null) return -1;
        try {
            return (int) recordMetadataValueSize.invoke(recordMetadata);
        } catch (Throwable t) {
            return -1;
        }
    }

    public byte[] getProducerHeaderValue(Object record, String headerName) {
        return readHeader(record, producerRecordHeaders, headerName);
    }

    public Object getProducerKey(Object record) {
        if (record == null || producerRecordKey == null) return null;
        try {
            return producerRecordKey.invoke(record);
        } catch (Throwable t) {
            return null;
        }
    }

    public Object getProducerValue(Object record) {
        if (record == null || producerRecordValue == null) return null;
        try {
            return producerRecordValue.invoke(record);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Reports true for a null batch, an unresolved method or a failed call, the same as an empty
     * batch; otherwise it returns ConsumerRecords.isEmpty().
     */
    @Override
    public boolean isSkipped(Object records) {
        if (records == null || consumerRecordsIsEmpty == null) return true;
        try {
            return (boolean) consumerRecordsIsEmpty.invoke(records);
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Batch size from ConsumerRecords.count(), or 0 when it cannot be read.
     */
    @Override
    public int getRecordCount(Object records) {
        if (records == null || consumerRecordsCount == null) return 0;
        try {
            return (int) consumerRecordsCount.invoke(records);
        } catch (Throwable t) {
            return 0;
        }
    }

    public String getConsumerTopic(Object record) {
        if (record == null || consumerRecordTopic == null) return "";
        try {
            return (String) consumerRecordTopic.invoke(record);
        } catch (Throwable t) {
            return "";
        }
    }

    public int getConsumerPartition(Object record) {
        if (record == null || consumerRecordPartition == null) return 0;
        try {
            return (int) consumerRecordPartition.invoke(record);
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Only consumer records give an offset here; any other object, such as a ProducerRecord, makes
     * invoke throw and returns 0, the same as a real offset 0.
     */
    @Override
    public long getOffset(Object record) {
        if (record == null || consumerRecordOffset == null) return 0L;
        try {
            return (long) consumerRecordOffset.invoke(record);
        } catch (Throwable t) {
            return 0L;
        }
    }

    public byte[] getConsumerHeaderValue(Object record, String headerName) {
        return readHeader(record, consumerRecordHeaders, headerName);
    }

    public Object getConsumerKey(Object record) {
        if (record == null || consumerRecordKey == null) return null;
        try {
            return consumerRecordKey.invoke(record);
        } catch (Throwable t) {
            return null;
        }
    }

    public Object getConsumerValue(Object record) {
        if (record == null || consumerRecordValue == null) return null;
        try {
            return consumerRecordValue.invoke(record);
        } catch (Throwable t) {
            return null;
        }
    }

    public int getConsumerKeySize(Object record) {
        if (record == null || consumerRecordKeySize == null) return -1;
        try {
            return (int) consumerRecordKeySize.invoke(record);
        } catch (Throwable t) {
            return -1;
        }
    }

    public int getConsumerValueSize(Object record) {
        if (record == null || consumerRecordValueSize == null) return -1;
        try {
            return (int) consumerRecordValueSize.invoke(record);
        } catch (Throwable t) {
            return -1;
        }
    }

    // The getters below take either side's objects: consumer records go to the consumer methods,
    // producer records and send metadata to the producer methods.
    private static boolean isConsumerRecord(Object record) {
        // Uses the declaring class of the resolved ConsumerRecord.topic() as the type test, and
        // sends everything to the producer side when it is null. Example: a RecordMetadata passed
        // to getPartition reads partition(), while a ProducerRecord passed there fails the
        // RecordMetadata invoke and yields 0.
        return consumerRecordTopic != null && consumerRecordTopic.getDeclaringClass().isInstance(record);
    }

    /**
     * A RecordMetadata passed here likewise fails ProducerRecord.topic() and returns "".
     */
    @Override
    public String getTopic(Object record) {
        return isConsumerRecord(record) ? getConsumerTopic(record) : getProducerTopic(record);
    }

    @Override
    public int getPartition(Object record) {
        return isConsumerRecord(record) ? getConsumerPartition(record) : getProducerPartition(record);
    }

    @Override
    public byte[] getLastHeaderValue(Object record, String headerName) {
        return isConsumerRecord(record) ? getConsumerHeaderValue(record, headerName) : getProducerHeaderValue(record, headerName);
    }

    @Override
    public Object getKey(Object record) {
        return isConsumerRecord(record) ? getConsumerKey(record) : getProducerKey(record);
    }

    @Override
    public Object getValue(Object record) {
        return isConsumerRecord(record) ? getConsumerValue(record) : getProducerValue(record);
    }

    @Override
    public int getSerializedKeySize(Object record) {
        return isConsumerRecord(record) ? getConsumerKeySize(record) : getProducerKeySize(record);
    }

    @Override
    public int getSerializedValueSize(Object record) {
        return isConsumerRecord(record) ? getConsumerValueSize(record) : getProducerValueSize(record);
    }

    /**
     * Reads the last header with the given name through record.headers(), Headers.lastHeader(name)
     * and Header.value(). Returns null when the record, a needed Method, the Headers or the header
     * is null, or when a call throws. headersMethod decides which record type is accepted, since
     * the producer and consumer getters each pass their own headers accessor.
     */
    private static byte[] readHeader(Object record, Method headersMethod, String headerName) {
        if (record == null || headersMethod == null || headersLastHeader == null || headerValue == null) return null;
        try {
            Object headers = headersMethod.invoke(record);
            if (headers == null) return null;
            Object header = headersLastHeader.invoke(headers, headerName);
            if (header == null) return null;
            return (byte[]) headerValue.invoke(header);
        } catch (Throwable t) {
            return null;
        }
    }
}
