// Stand-in for the Z9 daemon (the host, not rebuilt here): only the members this driver uses.
package z9.om.sched

enum class SchedDay { MON, TUES, WED, THUR, FRI, SAT, SUN }
