/** Novo Fonograma: o formulário da VisualizarFonograma aberto vazio, em edição; sem id, o Salvar grava por INSERT. */
public class NovoFonograma extends VisualizarFonograma {

    public NovoFonograma(String usuarioLogado) {
        super(usuarioLogado, 0);
        setTitle("Novo Fonograma");
    }
}
