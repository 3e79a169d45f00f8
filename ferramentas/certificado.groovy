// generate-test-resources: certificate of the HTTPS update-server stand-in, a trust store
// holding it, and a hosts file naming it (see surefire's argLine in pom.xml).
def dir = new File(project.build.directory, 'atualizacao')
dir.mkdirs()
def keytool = new File(System.getProperty('java.home'), 'bin/keytool').path
def rodar = { List cmd ->
    def p = new ProcessBuilder([keytool] + cmd).directory(dir).redirectErrorStream(true).start()
    def saida = p.inputStream.text
    if (p.waitFor() != 0) throw new RuntimeException('keytool failed:\n' + saida)
}
if (!new File(dir, 'servidor.p12').exists()) {
    new File(dir, 'confianca.p12').delete()
    rodar(['-genkeypair', '-alias', 'servidor', '-keyalg', 'RSA', '-keysize', '2048', '-validity', '3650',
           '-dname', 'CN=servidor.example', '-ext', 'SAN=dns:servidor.example',
           '-storetype', 'PKCS12', '-keystore', 'servidor.p12', '-storepass', 'changeit', '-keypass', 'changeit'])
    rodar(['-exportcert', '-alias', 'servidor', '-keystore', 'servidor.p12', '-storepass', 'changeit',
           '-rfc', '-file', 'servidor.crt'])
    rodar(['-importcert', '-noprompt', '-alias', 'servidor', '-file', 'servidor.crt',
           '-storetype', 'PKCS12', '-keystore', 'confianca.p12', '-storepass', 'changeit'])
}
new File(dir, 'hosts').text = '10.77.0.1 servidor.example\n127.0.0.1 localhost\n'
