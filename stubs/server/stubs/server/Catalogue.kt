package stubs.server

class Specialty(val id: Int, val name: String, val kind: Int, val recordWithoutTime: Boolean = false)
class Worker(val id: Int, val name: String, val specialtyId: Int, val branchIds: List<Int>, val onlyPrepaid: Boolean = false)
class Service(val id: Int, val name: String, val price: Double, val specialtyId: Int)

val services = listOf(
    Service(1, "Приём терапевта", 1500.0, 1), Service(2, "Повторный приём терапевта", 1000.0, 1),
    Service(3, "Консультация по результатам анализов", 0.0, 1), Service(4, "Приём педиатра", 1800.0, 2),
    Service(5, "УЗИ брюшной полости", 2500.0, 3), Service(6, "Общий анализ крови", 600.0, 4),
)

/** The clinic's service kinds, specialties, workers and services, filtered by the request. */
fun ClinicServer.catalogueRoutes() {
    val kinds = mapOf(1 to "Запись к врачу", 2 to "Запись на диагностику", 3 to "Запись на анализы")
    val specialties = listOf(
        Specialty(1, "Терапевт", 1), Specialty(2, "Педиатр", 1),
        Specialty(3, "УЗИ-диагностика", 2), Specialty(4, "Лабораторные анализы", 3, recordWithoutTime = true),
    )
    val workers = listOf(
        Worker(1, "Смирнова Ольга Петровна", 1, listOf(1, 2)),
        Worker(2, "Козлов Дмитрий Андреевич", 2, listOf(1), onlyPrepaid = true),
        Worker(3, "Волкова Елена Игоревна", 3, listOf(2)),
        Worker(4, "Лаборатория", 4, listOf(1, 3)),
    )
    fun checkClinic(r: Request) {
        if (r.int("clinicId") != clinicId) throw HttpError(404, "Клиника не найдена")
    }
    // 0 or absent means any
    fun Request.opt(key: String) = query[key]?.toIntOrNull() ?: 0
    fun workersOf(r: Request) = workers.filter { w ->
        (r.opt("branchId") == 0 || r.opt("branchId") in w.branchIds) &&
                (r.opt("specialtyId") == 0 || r.opt("specialtyId") == w.specialtyId)
    }
    route("serviceKinds") { r ->
        checkClinic(r)
        specialties.map { it.kind }.distinct().sorted().map { mapOf("id" to it, "name" to kinds[it]) }
    }
    route("specialties") { r ->
        checkClinic(r)
        val present = workersOf(r).map { it.specialtyId }
        specialties.filter { it.id in present && (r.opt("kind") == 0 || r.opt("kind") == it.kind) }
    }
    route("workers") { r ->
        checkClinic(r)
        workersOf(r).map { w ->
            mapOf("id" to w.id, "name" to w.name, "specialtyId" to w.specialtyId, "onlyPrepaid" to w.onlyPrepaid,
                "specialty" to specialties.first { it.id == w.specialtyId }.name, "branchIds" to w.branchIds)
        }
    }
    route("services") { r ->
        checkClinic(r)
        val present = workersOf(r).map { it.specialtyId }
        services.filter { it.specialtyId in present }
    }
}
