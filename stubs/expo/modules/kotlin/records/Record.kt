// Stand-in for Expo's records (expo-modules-core is not served compiled): a JS object handed to a
// module, whose @Field properties the host fills from the keys of the same name.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
