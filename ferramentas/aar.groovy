// generate-sources: puts each AAR's classes.jar (and libs/*.jar) on the class paths, then runs
// aapt over the app's and the AARs' resources: R.java for the library packages, resources.ap_
// and com/android/tools/test_config.properties for Robolectric.
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

def alvo = new File(project.build.directory)
def manifesto = new File(project.basedir, 'src/main/AndroidManifest.xml')
def aapt = new File(alvo, 'aapt')
def gerado = new File(alvo, 'generated-sources/r')
def proprios = ['br.com.brimelix.mesa', 'coil3.core']   // R.java committed in src/main/java

def desempacotar = { File aar, File dir ->
    def zip = new ZipFile(aar)
    zip.entries().findAll { !it.directory }.each { e ->
        def f = new File(dir, e.name)
        f.parentFile.mkdirs()
        f.bytes = zip.getInputStream(e).bytes
    }
    zip.close()
    // aapt 1 does not know aapt2's <id name="x"/> nor API 31's android:lStar.
    def res = new File(dir, 'res')
    if (res.directory) res.eachFileRecurse { f ->
        if (!f.name.endsWith('.xml')) return
        def t = f.getText('UTF-8')
        def n = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item name="$1" type="id"/>')
                 .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                 .replaceAll(/\s+android:lStar="[^"]*"/, '')
        if (n != t) f.setText(n, 'UTF-8')
    }
}

// classes.jar plus the AAR's libs/*.jar in one jar (Maven keeps no artifact added here).
def juntar = { List<File> jars, File destino ->
    def vistos = new HashSet()
    def out = new ZipOutputStream(destino.newOutputStream())
    jars.each { j ->
        def zip = new ZipFile(j)
        zip.entries().findAll { !it.directory && vistos.add(it.name) }.each { e ->
            out.putNextEntry(new ZipEntry(e.name))
            out << zip.getInputStream(e)
            out.closeEntry()
        }
        zip.close()
    }
    out.close()
}

def pastasRes = []
def pacotes = new LinkedHashSet()
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(alvo, "aar/${a.groupId}-${a.artifactId}-${a.version}")
    if (!dir.exists()) desempacotar(a.file, dir)
    def jar = new File(dir, 'classes.jar')
    def libs = new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }
    if (libs) {
        def junto = new File(dir, 'classes-e-libs.jar')
        if (!junto.exists()) juntar([jar] + libs, junto)
        jar = junto
    }
    a.file = jar
    a.artifactHandler.addedToClasspath = true
    def res = new File(dir, 'res')
    if (res.list()?.length) pastasRes << res
    def rtxt = new File(dir, 'R.txt')
    if (rtxt.exists() && rtxt.length() > 0) {
        pacotes << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
}
pacotes.removeAll(proprios)

aapt.mkdirs()
gerado.deleteDir()
gerado.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifesto.path, '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-S', new File(project.basedir, 'src/main/res').path]
pastasRes.each { cmd += ['-S', it.path] }
cmd += ['--extra-packages', pacotes.join(':'), '-J', gerado.path,
        '--output-text-symbols', aapt.path, '-F', new File(aapt, 'resources.ap_').path]
def p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
def saida = p.inputStream.text
if (p.waitFor() != 0) throw new RuntimeException('aapt failed:\n' + saida)
proprios.each { new File(gerado, it.replace('.', '/') + '/R.java').delete() }
project.addCompileSourceRoot(gerado.path)

def assets = new File(alvo, 'aapt/assets')
assets.mkdirs()
def cfg = new File(alvo, 'robolectric/com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${manifesto.path}
android_merged_assets=${assets.path}
android_resource_apk=${new File(aapt, 'resources.ap_').path}
android_custom_package=br.com.brimelix.mesa
"""
